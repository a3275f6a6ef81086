/*
 * Television series search source for the movie database API. It follows the same pattern as
 * DBMoviesSource, with "tv" as the URL type and DBSerials and DBSerial as parsers. It declares
 * series-specific values such as air dates, status and season and episode counts.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.DBSerial;
import com.ixvara.droidbase.autofill.themoviedb.model.DBSerials;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.List;

public class DBSerialsSource extends TheMovieDBSourceBase {
  public static final String CODE = "themoviedb_tv";

  public DBSerialsSource() {
    addTextFields("Title", "Overview");
    addIntFields("Year");
    addImageFields("Poster", "Backdrops");
    addField("First Air Date", StringFieldController.class, DateFieldController.class);
    addField("Last Air Date", StringFieldController.class, DateFieldController.class);
    addTextFields("Original Title");
    addLinkFields("Homepage", "Trailer");
    // Unlike the movie source, genres here are listed only for string and multi-choice fields.
    addField("Genres", StringFieldController.class, MultiChoiceFieldController.class);
    // Status is a single value, so it is offered to single-choice and radio fields as well as
    // text.
    addField("Status", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class);
    addTextFields("Networks", "Production Companies");
    addIntFields("Number of seasons", "Number of episodes");
    addTextFields("Created By", "Cast");
  }

  @Override
  protected void parseExtraResult(String resultJSON, SourceProduct product) {
    DBSerial.parse(resultJSON, product);
  }

  @Override
  protected String getType() {
    // Produces search/tv for queries and tv/{id} for the detail and image requests.
    return "tv";
  }

  @Override
  protected List<SourceProduct> parseResult(String resultString) {
    return DBSerials.parse(resultString);
  }

  @Override
  public String getObjectTitleId() {
    return "autofill.source.tv";
  }

  public boolean isHaveIconInSuggestions() {
    return true;
  }

  @Override
  public String getCode() {
    return CODE;
  }
}
