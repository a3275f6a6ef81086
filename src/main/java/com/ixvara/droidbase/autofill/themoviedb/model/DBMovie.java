/*
 * Maps TMDB movie JSON onto a SourceProduct. A search hit only goes through fill, which sets the
 * title, year hint and thumbnail of the suggestion list plus the basic values; parse reads the
 * full details and adds links, joined name lists and credits on top of fill. The static helpers
 * are package-visible, so DBSerial and MBImages build image URLs, years, name lists and trailer
 * links the same way. A field missing from the JSON leaves its value null rather than failing.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A TMDB movie: a hit of /3/search/movie or the answer of /3/movie/{id} with credits and videos
 * appended.
 */
public class DBMovie {
    static final String IMAGE_URL = "https://image.tmdb.org/t/p/";
    static final String THUMB_SIZE = "w92";
    static final String POSTER_SIZE = "w500";

    /**
     * Primitive, so a missing id reads as 0; the list parsers turn it into the product id with
     * String.valueOf.
     */
    @SerializedName("id") long mId;
    @SerializedName("title") private String mTitle;
    @SerializedName("original_title") private String mOriginalTitle;
    @SerializedName("overview") private String mOverview;
    @SerializedName("release_date") private String mReleaseDate;
    @SerializedName("poster_path") private String mPosterPath;
    @SerializedName("imdb_id") private String mImdbId;
    @SerializedName("homepage") private String mHomepage;
    /**
     * Boxed so a missing runtime writes a null value instead of "0".
     */
    @SerializedName("runtime") private Integer mRuntime;
    @SerializedName("tagline") private String mTagline;
    @SerializedName("genres") private List<Named> mGenres;
    @SerializedName("production_countries") private List<Named> mProductionCountries;
    @SerializedName("production_companies") private List<Named> mProductionCompanies;
    @SerializedName("credits") private Credits mCredits;
    @SerializedName("videos") private Videos mVideos;

    /**
     * Any item that only matters by its name: genre, country, company, network, person.
     */
    static class Named {
        @SerializedName("name") String mName;
    }

    /**
     * Crew entries carry the name of Named, so joinNames takes them directly; the job decides
     * which credit they count for.
     */
    static class CrewMember extends Named {
        @SerializedName("job") String mJob;
    }

    static class Credits {
        @SerializedName("cast") List<Named> mCast;
        @SerializedName("crew") List<CrewMember> mCrew;
    }

    static class Videos {
        @SerializedName("results") List<Video> mResults;
    }

    static class Video {
        @SerializedName("key") String mKey;
        @SerializedName("site") String mSite;
        @SerializedName("type") String mType;
    }

    /**
     * Adds the details' values to the product.
     */
    public static void parse(String json, SourceProduct product) {
        DBMovie movie = new Gson().fromJson(json, DBMovie.class);
        if (movie == null) {
            return;
        }
        movie.fill(product);
        // The JSON only holds the id, so the IMDb title page URL is built from it.
        product.addValue("IMDb", movie.mImdbId != null ? "https://www.imdb.com/title/" + movie.mImdbId : null);
        product.addValue("Homepage", movie.mHomepage);
        product.addValue("Trailer", getTrailerURL(movie.mVideos));
        product.addValue("Genres", joinNames(movie.mGenres));
        product.addValue("Production Countries", joinNames(movie.mProductionCountries));
        product.addValue("Production Companies", joinNames(movie.mProductionCompanies));
        product.addValue("Runtime", movie.mRuntime != null ? String.valueOf(movie.mRuntime) : null);
        product.addValue("Tagline", movie.mTagline);
        // Without appended credits, the Cast, Director, Producer and Screenplay values are not
        // added at all.
        if (movie.mCredits != null) {
            product.addValue("Cast", joinNames(movie.mCredits.mCast));
            product.addValue("Director", joinCrew(movie.mCredits, "Director"));
            product.addValue("Producer", joinCrew(movie.mCredits, "Producer"));
            product.addValue("Screenplay", joinCrew(movie.mCredits, "Screenplay"));
        }
    }

    /**
     * Values both a search hit and the details carry; also sets what the suggestion list shows.
     */
    void fill(SourceProduct product) {
        product.setTitle(mTitle);
        // The hint and the Year value come from the same date, e.g. "1999-03-31" gives "1999".
        product.setHint(getYear(mReleaseDate));
        product.setImageURL(getImageURL(THUMB_SIZE, mPosterPath));
        product.addValue("Title", mTitle);
        product.addValue("Original Title", mOriginalTitle);
        product.addValue("Overview", mOverview);
        product.addValue("Year", getYear(mReleaseDate));
        product.addValue("Release Date", mReleaseDate);
        product.addValue("Poster", getImageURL(POSTER_SIZE, mPosterPath));
    }

    /**
     * Null for a missing path.
     */
    static String getImageURL(String size, String path) {
        return path != null ? IMAGE_URL + size + path : null;
    }

    /**
     * The year of a "YYYY-MM-DD" date; null for a missing or empty date.
     */
    static String getYear(String date) {
        // A date shorter than four characters, such as "199", also gives null.
        return date != null && date.length() >= 4 ? date.substring(0, 4) : null;
    }

    static String joinNames(List<? extends Named> items) {
        // E.g. genres Drama and Crime give "Drama, Crime"; an empty list gives an empty string,
        // not null.
        return items != null ? items.stream().map(i -> i.mName).collect(Collectors.joining(", ")) : null;
    }

    private static String joinCrew(Credits credits, String job) {
        // Job matching is exact and case-sensitive; crew present but with nobody in that job gives
        // an empty string.
        return credits.mCrew != null ? joinNames(credits.mCrew.stream().filter(c -> job.equals(c.mJob)).collect(Collectors.toList())) : null;
    }

    /**
     * The first YouTube trailer, or else the first YouTube video.
     */
    static String getTrailerURL(Videos videos) {
        if (videos == null || videos.mResults == null) {
            return null;
        }
        // Other sites are dropped first, so the fallback is a YouTube video too. E.g. [Vimeo
        // Trailer, YouTube Teaser, YouTube Trailer] gives the third key; without the third, the
        // second.
        List<Video> youTube = videos.mResults.stream().filter(v -> "YouTube".equals(v.mSite)).collect(Collectors.toList());
        return youTube.stream().filter(v -> "Trailer".equals(v.mType)).findFirst()
                .map(v -> "https://www.youtube.com/watch?v=" + v.mKey)
                .orElse(youTube.isEmpty() ? null : "https://www.youtube.com/watch?v=" + youTube.get(0).mKey);
    }
}
