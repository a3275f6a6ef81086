/*
 * Builds the MobyGames games search URL and turns its JSON answer into suggestion products.
 * getQueryURL adds the API key from the MementoApp user config. parseResult binds the answer with
 * Gson into the nested private classes and fills one MobyGameProduct per game with every value at
 * once. genres splits the genre list by category, and the release year is taken as the earliest
 * one among the platforms.
 */
package com.ixvara.droidbase.autofill.mobygames.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.MementoApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;

/**
 * The answer of the MobyGames games request in the "normal" format: {"games": [...]}. The search
 * answer already holds every value, so there is no details request.
 */
public class MobyGames {
    /**
     * The user setting (config.properties) that holds the MobyGames API key; without it the
     * service refuses the request.
     */
    public static final String API_KEY_SETTING = "mobygames_api_key";

    /**
     * Null when the answer has no games key; parseResult checks for that.
     */
    @SerializedName("games") private List<MobyGame> mGames;

    private static class MobyGame {
        @SerializedName("game_id") private long mGameId;
        @SerializedName("title") private String mTitle;
        @SerializedName("description") private String mDescription;
        @SerializedName("moby_url") private String mMobyUrl;
        @SerializedName("official_url") private String mOfficialUrl;
        @SerializedName("genres") private List<Genre> mGenres;
        @SerializedName("platforms") private List<Platform> mPlatforms;
        @SerializedName("sample_cover") private Image mSampleCover;
        @SerializedName("sample_screenshots") private List<Image> mSampleScreenshots;
    }

    private static class Genre {
        /**
         * genres matches this text against the fixed names Basic Genres, Setting and Gameplay.
         */
        @SerializedName("genre_category") private String mCategory;
        @SerializedName("genre_name") private String mName;
    }

    private static class Platform {
        @SerializedName("platform_name") private String mName;
        /**
         * "YYYY", "YYYY-MM" or "YYYY-MM-DD".
         */
        @SerializedName("first_release_date") private String mFirstReleaseDate;
    }

    private static class Image {
        @SerializedName("image") private String mImage;
        @SerializedName("thumbnail_image") private String mThumbnailImage;
    }

    /**
     * Its suggestion image is the "CoverThumb" value, so a change of that value shows in the list.
     */
    private static class MobyGameProduct extends SourceProduct {
        /**
         * Title, hint and image are read from the values map, so what SourceProduct's setters
         * store has no effect on what these getters return.
         */
        @Override
        public String getTitle() {
            return getValues().get("Name");
        }

        @Override
        public String getHint() {
            return getValues().get("Platforms");
        }

        @Override
        public String getImageURL() {
            return getValues().get("CoverThumb");
        }
    }

    /**
     * The title must already be URL-encoded.
     */
    public static String getQueryURL(String encodedTitle) {
        // When MementoApp.app is null or the setting is missing, the key part of the URL is empty.
        String apiKey = MementoApp.app != null ? MementoApp.app.getUserConfig().getProperty(API_KEY_SETTING, "") : "";
        return "https://api.mobygames.com/v1/games?title=" + encodedTitle + "&format=normal&api_key=" + apiKey;
    }

    public static List<SourceProduct> parseResult(String json) {
        List<SourceProduct> products = new ArrayList<>();
        // Gson yields null for an empty answer, which gives an empty list.
        MobyGames result = new Gson().fromJson(json, MobyGames.class);
        if (result == null || result.mGames == null) {
            return products;
        }
        for (MobyGame game : result.mGames) {
            // Only the id is set directly; title, hint and image are read back from Name,
            // Platforms and CoverThumb.
            MobyGameProduct product = new MobyGameProduct();
            product.setId(String.valueOf(game.mGameId));
            product.addValue("Name", game.mTitle);
            // The description is HTML.
            product.addValue("Description", game.mDescription != null ? Jsoup.parse(game.mDescription).text() : null);
            // Jsoup.parse(...).text() above strips the HTML tags and keeps the plain text. The
            // sample cover supplies both the full image and its thumbnail, and the thumbnail is
            // the suggestion image.
            product.addValue("Cover", game.mSampleCover != null ? game.mSampleCover.mImage : null);
            product.addValue("CoverThumb", game.mSampleCover != null ? game.mSampleCover.mThumbnailImage : null);
            // Screenshot URLs are joined with a bare comma; the value is null when the game has no
            // sample screenshots.
            product.addValue("Screenshots", game.mSampleScreenshots != null
                    ? game.mSampleScreenshots.stream().map(s -> s.mImage).collect(Collectors.joining(",")) : null);
            product.addValue("Official URL", game.mOfficialUrl);
            product.addValue("MobyGames URL", game.mMobyUrl);
            // The same genre list is split three ways by category; a category with no genres gives
            // "" rather than null.
            product.addValue("Genres", genres(game, "Basic Genres"));
            product.addValue("Setting", genres(game, "Setting"));
            product.addValue("Gameplay", genres(game, "Gameplay"));
            // Without platforms, neither Platforms nor Released is added, so the hint is null.
            if (game.mPlatforms != null) {
                // The Released step below keeps the first four characters of each date, drops
                // shorter dates and takes the smallest by string order, which matches year order
                // for four-digit years: "1995-06", "1993" and "199" give "1993". With no usable
                // dates, no Released key is added.
                product.addValue("Platforms", game.mPlatforms.stream().map(p -> p.mName).collect(Collectors.joining(", ")));
                // The earliest year of the platforms' first releases.
                game.mPlatforms.stream().map(p -> p.mFirstReleaseDate).filter(Objects::nonNull)
                        .filter(d -> d.length() >= 4).map(d -> d.substring(0, 4)).min(String::compareTo)
                        .ifPresent(year -> product.addValue("Released", year));
            }
            products.add(product);
        }
        return products;
    }

    /**
     * Names of the game's genres in one genre category, joined with ", ".
     */
    private static String genres(MobyGame game, String category) {
        // Null only when the game has no genre list.
        if (game.mGenres == null) {
            return null;
        }
        // Exact, case-sensitive match on the category text.
        return game.mGenres.stream().filter(g -> category.equals(g.mCategory)).map(g -> g.mName).collect(Collectors.joining(", "));
    }
}
