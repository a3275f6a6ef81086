/*
 * Reads the game details answer of the games web service with Gson and copies its values into a
 * SourceProduct. Fields that hold ids (genres, themes, game modes, category, release platforms)
 * are turned into names through the IGDBCatalogDataSource, which reads each catalog once and
 * caches it. Images become URLs through Image.getURL. mId, mName and mCover are package-visible,
 * so IGDBGames builds search suggestions from this same class.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.igdb.IGDBCatalogDataSource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One game of the games web service. Genres, themes, game modes, category and platforms come as
 * ids and are named through the catalogs.
 */
public class IGDBGame {
    /**
     * Website category of the official site.
     */
    private static final int WEBSITE_OFFICIAL = 1;

    @SerializedName("id") long mId;
    @SerializedName("name") String mName;
    @SerializedName("summary") private String mSummary;
    @SerializedName("storyline") private String mStoryline;
    /**
     * Milliseconds since the epoch.
     */
    @SerializedName("first_release_date") private Long mFirstReleaseDate;
    @SerializedName("rating") private Double mRating;
    @SerializedName("category") private Integer mCategory;
    @SerializedName("genres") private List<Integer> mGenres;
    @SerializedName("themes") private List<Integer> mThemes;
    @SerializedName("game_modes") private List<Integer> mGameModes;
    @SerializedName("release_dates") private List<ReleaseDate> mReleaseDates;
    @SerializedName("websites") private List<Website> mWebsites;
    @SerializedName("videos") private List<Video> mVideos;
    @SerializedName("cover") Image mCover;
    @SerializedName("screenshots") private List<Image> mScreenshots;

    /**
     * Only the cloudinary id is stored; the caller picks the size part of the URL.
     */
    static class Image {
        @SerializedName("cloudinary_id") private String mCloudinaryId;

        /**
         * The image in the given size, e.g. t_thumb or t_cover_big.
         */
        String getURL(String size) {
            return "https://images.igdb.com/igdb/image/upload/" + size + "/" + mCloudinaryId + ".jpg";
        }
    }

    private static class ReleaseDate {
        @SerializedName("platform") private Integer mPlatform;
    }

    private static class Website {
        @SerializedName("category") private int mCategory;
        @SerializedName("url") private String mUrl;
    }

    private static class Video {
        @SerializedName("video_id") private String mVideoId;
    }

    /**
     * Adds the values of the first game of a details answer (a JSON array) to the product.
     */
    public static void parse(String json, SourceProduct product, IGDBCatalogDataSource catalog) {
        // The answer is an array even for one game; null or empty input stops here and leaves the
        // product unchanged.
        IGDBGame[] games = new Gson().fromJson(json, IGDBGame[].class);
        if (games == null || games.length == 0) {
            return;
        }
        IGDBGame game = games[0];
        product.addValue("Name", game.mName);
        product.addValue("Summary", game.mSummary);
        product.addValue("Storyline", game.mStoryline);
        product.addValue("Cover", game.mCover != null ? game.mCover.getURL("t_cover_big") : null);
        // Screenshot URLs are joined with a bare comma, while the name lists below use ", ".
        product.addValue("Screenshots", game.mScreenshots != null
                ? game.mScreenshots.stream().map(s -> s.getURL("t_screenshot_big")).collect(Collectors.joining(",")) : null);
        // The raw number is stored as text; no date formatting happens here.
        product.addValue("FirstReleaseDate", game.mFirstReleaseDate != null ? String.valueOf(game.mFirstReleaseDate) : null);
        // Math.round gives a whole number, e.g. a rating of 78.6 is stored as "79".
        product.addValue("Rating", game.mRating != null ? String.valueOf(Math.round(game.mRating)) : null);
        product.addValue("Genres", names(catalog, IGDBCatalogDataSource.GENRES, game.mGenres));
        product.addValue("Themes", names(catalog, IGDBCatalogDataSource.THEMES, game.mThemes));
        product.addValue("GameModes", names(catalog, IGDBCatalogDataSource.GAME_MODES, game.mGameModes));
        // Category is a single id, so it is looked up directly; an id missing from the catalog
        // stores null.
        product.addValue("Category", game.mCategory != null ? catalog.getName(IGDBCatalogDataSource.CATEGORIES, game.mCategory) : null);
        // When release dates are absent, no Platforms key is added at all, unlike the other
        // values, which are stored as null.
        if (game.mReleaseDates != null) {
            // Platforms repeat across release dates, so a LinkedHashSet drops duplicates while
            // keeping first-seen order, e.g. platform ids 6, 48, 6 give 6, 48 before naming.
            Set<Integer> platforms = game.mReleaseDates.stream().map(r -> r.mPlatform).filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            product.addValue("Platforms", names(catalog, IGDBCatalogDataSource.PLATFORMS, new ArrayList<>(platforms)));
        }
        if (game.mWebsites != null) {
            // Only the first official website is kept; without one, no Website key is added.
            game.mWebsites.stream().filter(w -> w.mCategory == WEBSITE_OFFICIAL).findFirst()
                    .ifPresent(w -> product.addValue("Website", w.mUrl));
        }
        if (game.mVideos != null && !game.mVideos.isEmpty()) {
            // Only the first video is linked.
            product.addValue("Youtube", "https://www.youtube.com/watch?v=" + game.mVideos.get(0).mVideoId);
        }
    }

    /**
     * Names joined with ", "; ids missing from the catalog are left out.
     */
    private static String names(IGDBCatalogDataSource catalog, String key, List<Integer> ids) {
        if (ids == null) {
            return null;
        }
        // An absent list gives null, but an empty one gives "". Example: ids [5, 12] where only 5
        // is in the catalog give just the name of 5.
        return ids.stream().map(id -> catalog.getName(key, id)).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }
}
