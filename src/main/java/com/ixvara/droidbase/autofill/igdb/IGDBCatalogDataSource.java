package com.ixvara.droidbase.autofill.igdb;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Names for the ids a game answer holds (genres, themes, game modes, platforms, categories). Each
 * catalog is a JSON array of {"id", "name"} objects, the form of the web service's own lists; the
 * platform side supplies the text by key, and each catalog is read once.
 */
public abstract class IGDBCatalogDataSource {
    public static final String GENRES = "genres.json";
    public static final String THEMES = "themes.json";
    public static final String GAME_MODES = "game_modes.json";
    public static final String PLATFORMS = "platforms.json";
    public static final String CATEGORIES = "categories.json";

    private final Map<String, Map<Integer, String>> catalogs = new HashMap<>();

    /**
     * Null when the catalog can't be read.
     */
    public abstract String getCatalogJson(String key);

    /**
     * Null when the catalog is missing or has no item with the id.
     */
    public String getName(String key, int id) {
        Map<Integer, String> catalog = catalogs.get(key);
        if (catalog == null) {
            // A catalog that can't be read is cached as empty, so it isn't asked for again and no
            // id gets a name.
            catalog = new HashMap<>();
            String json = getCatalogJson(key);
            if (json != null) {
                // A duplicate id keeps the last name; malformed JSON throws from Gson rather than
                // giving an empty catalog.
                for (CatalogItem item : new Gson().fromJson(json, CatalogItem[].class)) {
                    catalog.put(item.mId, item.mName);
                }
            }
            catalogs.put(key, catalog);
        }
        // The int id is boxed to match the Integer keys.
        return catalog.get(id);
    }

    private static class CatalogItem {
        @SerializedName("id") private int mId;
        @SerializedName("name") private String mName;
    }
}
