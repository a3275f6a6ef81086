/*
 * Maps TMDB series JSON onto a SourceProduct as DBMovie does for movies, reusing its nested types
 * and helpers. fill serves search hits and details alike, with the first air date in place of a
 * release date. parse adds series-only values such as status, networks, seasons and episodes, and
 * reads the cast but no crew jobs. A missing field leaves its value null.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.List;

/**
 * A TMDB TV series: a hit of /3/search/tv or the answer of /3/tv/{id} with credits and videos
 * appended.
 */
public class DBSerial {
    @SerializedName("id") long mId;
    @SerializedName("name") private String mName;
    @SerializedName("original_name") private String mOriginalName;
    @SerializedName("overview") private String mOverview;
    @SerializedName("first_air_date") private String mFirstAirDate;
    @SerializedName("last_air_date") private String mLastAirDate;
    @SerializedName("poster_path") private String mPosterPath;
    @SerializedName("homepage") private String mHomepage;
    @SerializedName("status") private String mStatus;
    /**
     * Boxed so missing counts write null values rather than 0; present ones become decimal
     * strings.
     */
    @SerializedName("number_of_seasons") private Integer mNumberOfSeasons;
    @SerializedName("number_of_episodes") private Integer mNumberOfEpisodes;
    @SerializedName("genres") private List<DBMovie.Named> mGenres;
    @SerializedName("networks") private List<DBMovie.Named> mNetworks;
    @SerializedName("production_companies") private List<DBMovie.Named> mProductionCompanies;
    @SerializedName("created_by") private List<DBMovie.Named> mCreatedBy;
    @SerializedName("credits") private DBMovie.Credits mCredits;
    @SerializedName("videos") private DBMovie.Videos mVideos;

    /**
     * Adds the details' values to the product.
     */
    public static void parse(String json, SourceProduct product) {
        DBSerial serial = new Gson().fromJson(json, DBSerial.class);
        if (serial == null) {
            return;
        }
        serial.fill(product);
        product.addValue("Last Air Date", serial.mLastAirDate);
        product.addValue("Homepage", serial.mHomepage);
        // Same rule as movies: the first YouTube trailer, else the first YouTube video.
        product.addValue("Trailer", DBMovie.getTrailerURL(serial.mVideos));
        product.addValue("Genres", DBMovie.joinNames(serial.mGenres));
        product.addValue("Status", serial.mStatus);
        product.addValue("Networks", DBMovie.joinNames(serial.mNetworks));
        product.addValue("Production Companies", DBMovie.joinNames(serial.mProductionCompanies));
        product.addValue("Number of seasons", serial.mNumberOfSeasons != null ? String.valueOf(serial.mNumberOfSeasons) : null);
        product.addValue("Number of episodes", serial.mNumberOfEpisodes != null ? String.valueOf(serial.mNumberOfEpisodes) : null);
        product.addValue("Created By", DBMovie.joinNames(serial.mCreatedBy));
        // Only the cast is read from credits; null credits still add the Cast key, with a null
        // value.
        product.addValue("Cast", serial.mCredits != null ? DBMovie.joinNames(serial.mCredits.mCast) : null);
    }

    /**
     * Values both a search hit and the details carry; also sets what the suggestion list shows.
     */
    void fill(SourceProduct product) {
        product.setTitle(mName);
        // A series is hinted by its start year, e.g. "2008-01-20" gives "2008".
        product.setHint(DBMovie.getYear(mFirstAirDate));
        product.setImageURL(DBMovie.getImageURL(DBMovie.THUMB_SIZE, mPosterPath));
        product.addValue("Title", mName);
        product.addValue("Original Title", mOriginalName);
        product.addValue("Overview", mOverview);
        product.addValue("Year", DBMovie.getYear(mFirstAirDate));
        product.addValue("First Air Date", mFirstAirDate);
        product.addValue("Poster", DBMovie.getImageURL(DBMovie.POSTER_SIZE, mPosterPath));
    }
}
