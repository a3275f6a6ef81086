package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The part of a Discogs release (api.discogs.com/releases/{id}) that fills genres, styles and the
 * video link of an album.
 */
public class DiscogsReleaseItem {
    /**
     * Package-private so MBAlbumItem can read them; any list may be null when the release lacks
     * it.
     */
    @SerializedName("genres") List<String> mGenres;
    @SerializedName("styles") List<String> mStyles;
    @SerializedName("videos") List<Video> mVideos;

    static class Video {
        @SerializedName("uri") String mUri;
    }
}
