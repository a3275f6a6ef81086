/*
 * Turns the templates array of a catalog response into a list of items, with Gson mapping each
 * item from its JSON fields. The list starts empty and setBody replaces it.
 */
package com.ixvara.droidbase.templcat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of library templates from the catalog.
 */
public class ListTemplatesResult extends MementoResultBase {

    private List<TemplatesListItem> templates = new ArrayList<>();

    @Override
    public void setBody(JSONObject body) throws JSONException {
        // A body without a templates array throws JSONException and leaves the previous list in
        // place. The array is serialized back to text so Gson can map it, and the list from
        // Arrays.asList has a fixed size, so callers can't add or remove items.
        templates = Arrays.asList(new Gson().fromJson(body.getJSONArray("templates").toString(), TemplatesListItem[].class));
    }

    public List<TemplatesListItem> getTemplates() {
        return templates;
    }

    /**
     * One catalog template as listed, without its body.
     */
    public static class TemplatesListItem {
        /**
         * Gson builds each item with the no-argument constructor, so used and createTime stay 0
         * when their keys are absent, and missing strings stay null.
         */
        @SerializedName("id")
        private long id;
        @SerializedName("title")
        private String title;
        @SerializedName("desc")
        private String description;
        @SerializedName("icon")
        private String icon;
        @SerializedName("author")
        private String author;
        /**
         * How many times the template was downloaded.
         */
        @SerializedName("used")
        private Long used = 0L;
        /**
         * Milliseconds since the epoch.
         */
        @SerializedName("time")
        private Long createTime = 0L;
        @SerializedName("featured")
        private boolean featured;

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public String getAuthor() {
            return author;
        }

        public Long getUsed() {
            return used;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public boolean isFeatured() {
            return featured;
        }

        /**
         * The only setter, so the featured flag is the one value that can change after parsing.
         */
        public void setFeatured(boolean featured) {
            this.featured = featured;
        }
    }
}
