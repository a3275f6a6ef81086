package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A URL relationship of a MusicBrainz entity looked up with inc=url-rels.
 */
class MBRelation {
    @SerializedName("type") private String mType;
    @SerializedName("url") private Url mUrl;

    private static class Url {
        @SerializedName("resource") private String mResource;
    }

    /**
     * The URL of the first relationship of the type (e.g. "discogs", "official homepage"), or null.
     */
    static String findURL(List<MBRelation> relations, String type) {
        // A lookup without inc=url-rels has no "relations", so every type is then absent.
        if (relations == null) {
            return null;
        }
        for (MBRelation relation : relations) {
            // The type must match exactly, case included. A relationship without a url is skipped,
            // and the later ones are still searched.
            if (type.equals(relation.mType) && relation.mUrl != null) {
                return relation.mUrl.mResource;
            }
        }
        return null;
    }
}
