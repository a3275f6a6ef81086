package com.ixvara.droidbase.autofill;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result of an autofill source: an id for the source's detail request, what the suggestion
 * list shows (title, hint, image) and the values keyed by source field code.
 */
public class SourceProduct {
    private String id;
    private String title;
    private String hint;
    private String imageURL;

    /**
     * Kept in insertion order; a value may be null when the source has nothing for that field.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * The live map, not a copy: subclasses read their title, hint and image from it, and callers'
     * changes show through.
     */
    public Map<String, String> getValues() {
        return values;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addValue(String key, String value) {
        // A null value is still stored under its key, so the key appears in iteration.
        values.put(key, value);
    }
}
