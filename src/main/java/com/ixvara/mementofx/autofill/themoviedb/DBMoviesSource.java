/*
 * Movie search source for the movie database API. The constructor declares the values a suggestion
 * can fill, each with the field controller classes it is listed for. getType supplies "movie" to
 * the shared URL building in the base class. Search and detail JSON are handed to DBMovies and
 * DBMovie respectively.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.DBMovie;
import com.ixvara.droidbase.autofill.themoviedb.model.DBMovies;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;

import java.util.List;

public class DBMoviesSource extends TheMovieDBSourceBase {
  public static final String CODE = "themoviedb_movies";

  public DBMoviesSource() {
    addTextFields("Title", "Overview");
    addIntFields("Year");
    addImageFields("Poster", "Backdrops");
    // A date value is offered for both plain string and date fields.
    addField("Release Date", StringFieldController.class, DateFieldController.class);
    addTextFields("Original Title");
    addLinkFields("IMDb", "Homepage", "Trailer");
    // Genres can go into text, multi-choice, checkbox or tag fields.
    addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
    addTextFields("Production Countries", "Production Companies");
    addIntFields("Runtime");
    addTextFields("Tagline", "Cast", "Director", "Producer", "Screenplay");
  }

  @Override
  public String getObjectTitleId() {
    return "autofill.source.movies";
  }

  @Override
  public String getCode() {
    return CODE;
  }

  @Override
  protected void parseExtraResult(String resultJSON, SourceProduct product) {
    DBMovie.parse(resultJSON, product);
  }

  @Override
  protected String getType() {
    // Becomes the URL path segment, giving search/movie for queries and movie/{id} for details and
    // images.
    return "movie";
  }

  public boolean isHaveIconInSuggestions() {
    return true;
  }

  @Override
  protected List<SourceProduct> parseResult(String resultString) {
    // Parses the search response, whose products carry the ids later used by executeExtraRequest.
    return DBMovies.parse(resultString);
  }
}
