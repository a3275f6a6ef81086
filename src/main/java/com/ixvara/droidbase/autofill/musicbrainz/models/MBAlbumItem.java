/*
 * Binds a MusicBrainz release JSON with Gson and copies its values into a SourceProduct. fill sets
 * the values shared with search hits, along with the suggestion title, hint and image. parse adds
 * what only a lookup carries: it clears the cover when the Cover Art Archive reports no front
 * image, builds a track list from the media, and, when the release links to Discogs, asks the
 * IDiscogsReleaseLoader for that release to add genres, styles and a video. Because addValue
 * replaces by key, later steps override earlier ones.
 */
package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * One MusicBrainz release, as found by a search or looked up with url-rels and recordings. The
 * cover comes from the Cover Art Archive; genres, styles and a video link come from the Discogs
 * release the release links to.
 */
public class MBAlbumItem {
    private static final Logger log = Logger.getLogger(MBAlbumItem.class.getName());

    /**
     * Fetches the Discogs release named by a Discogs release URL; null when it can't be had.
     */
    public interface IDiscogsReleaseLoader {
        /**
         * May throw IOException; parse logs it and keeps the MusicBrainz values.
         */
        DiscogsReleaseItem load(String discogsURL) throws IOException;
    }

    /**
     * Both Cover Art Archive URLs in fill are built from this id.
     */
    @SerializedName("id") String mId;
    @SerializedName("title") private String mTitle;
    @SerializedName("status") private String mStatus;
    /**
     * The year is its first four characters.
     */
    @SerializedName("date") private String mDate;
    @SerializedName("country") private String mCountry;
    @SerializedName("barcode") private String mBarcode;
    /**
     * May be absent; fill then sums the counts of the media.
     */
    @SerializedName("track-count") private Integer mTrackCount;
    @SerializedName("artist-credit") private List<ArtistCredit> mArtistCredit;
    @SerializedName("release-group") private ReleaseGroup mReleaseGroup;
    @SerializedName("release-events") private List<ReleaseEvent> mReleaseEvents;
    @SerializedName("label-info") private List<LabelInfo> mLabelInfo;
    @SerializedName("media") private List<Medium> mMedia;
    @SerializedName("relations") private List<MBRelation> mRelations;
    @SerializedName("cover-art-archive") private CoverArtArchive mCoverArtArchive;

    private static class ArtistCredit {
        @SerializedName("name") private String mName;
        @SerializedName("joinphrase") private String mJoinPhrase;
    }

    private static class ReleaseGroup {
        @SerializedName("primary-type") private String mPrimaryType;
    }

    private static class ReleaseEvent {
        @SerializedName("area") private MBArtistItem.Area mArea;
    }

    private static class LabelInfo {
        @SerializedName("catalog-number") private String mCatalogNumber;
        @SerializedName("label") private Label mLabel;
    }

    private static class Label {
        @SerializedName("name") private String mName;
    }

    private static class Medium {
        @SerializedName("format") private String mFormat;
        @SerializedName("track-count") private Integer mTrackCount;
        @SerializedName("tracks") private List<Track> mTracks;
    }

    private static class Track {
        @SerializedName("number") private String mNumber;
        @SerializedName("title") private String mTitle;
        /**
         * Milliseconds.
         */
        @SerializedName("length") private Long mLength;
    }

    private static class CoverArtArchive {
        /**
         * False when the archive has no front image for the release.
         */
        @SerializedName("front") private boolean mFront;
    }

    /**
     * Adds the looked-up release's values to the product, then those of its Discogs release.
     */
    public static void parse(String json, SourceProduct product, IDiscogsReleaseLoader discogsLoader) {
        // A null result, e.g. from empty input, leaves the product unchanged.
        MBAlbumItem release = new Gson().fromJson(json, MBAlbumItem.class);
        if (release == null) {
            return;
        }
        // fill runs first, so the steps below can override its Cover value.
        release.fill(product);
        // When the archive block is absent, the Cover URL from fill stays; only an explicit
        // front=false clears it.
        if (release.mCoverArtArchive != null && !release.mCoverArtArchive.mFront) {
            product.addValue("Cover", null);
        }
        if (release.mMedia != null) {
            // The tracks of all media go into one text, one track per line, with no marker between
            // media.
            StringBuilder tracks = new StringBuilder();
            for (Medium medium : release.mMedia) {
                if (medium.mTracks == null) {
                    continue;
                }
                for (Track track : medium.mTracks) {
                    if (tracks.length() > 0) {
                        tracks.append("\n");
                    }
                    // Example: number "3", title "Intro" and length 245300 ms give "3. Intro
                    // (4:05)"; partial seconds are cut, not rounded.
                    tracks.append(track.mNumber).append(". ").append(track.mTitle);
                    if (track.mLength != null) {
                        long seconds = track.mLength / 1000;
                        tracks.append(String.format(" (%d:%02d)", seconds / 60, seconds % 60));
                    }
                }
            }
            // Added even when no medium has tracks, as an empty string.
            product.addValue("Tracks", tracks.toString());
        }

        // The Discogs step runs only when MBRelation.findURL gives a URL for "discogs", and
        // discogsLoader must be non-null then.
        String discogsURL = MBRelation.findURL(release.mRelations, "discogs");
        if (discogsURL != null) {
            try {
                DiscogsReleaseItem discogsRelease = discogsLoader.load(discogsURL);
                if (discogsRelease != null) {
                    // Genres and Styles are joined with ", "; a Discogs release without them
                    // stores null.
                    product.addValue("Genres", discogsRelease.mGenres != null ? String.join(", ", discogsRelease.mGenres) : null);
                    product.addValue("Styles", discogsRelease.mStyles != null ? String.join(", ", discogsRelease.mStyles) : null);
                    if (discogsRelease.mVideos != null && !discogsRelease.mVideos.isEmpty()) {
                        // Only the first video is kept; without videos, no Video key is added.
                        product.addValue("Video", discogsRelease.mVideos.get(0).mUri);
                    }
                }
            } catch (IOException e) {
                // A load failure is only logged, so the product keeps everything added so far.
                log.log(Level.WARNING, "Can't load discogs release " + discogsURL, e);
            }
        }
    }

    /**
     * Values both a search hit and a lookup carry; also sets what the suggestion list shows.
     */
    void fill(SourceProduct product) {
        // Each credit name is followed by its join phrase, e.g. X with " & " and then Y with none
        // give "X & Y"; a null join phrase adds nothing.
        String artist = mArtistCredit != null ? mArtistCredit.stream()
                .map(c -> c.mName + (c.mJoinPhrase != null ? c.mJoinPhrase : "")).collect(Collectors.joining()) : null;
        // A date such as "1999-05-01" gives "1999"; a date shorter than four characters gives
        // null.
        String year = mDate != null && mDate.length() >= 4 ? mDate.substring(0, 4) : null;

        product.setTitle(mTitle);
        // The hint is "artist, year" when both exist, e.g. "X & Y, 1999", else whichever one
        // exists, or null.
        product.setHint(artist != null && year != null ? artist + ", " + year : (artist != null ? artist : year));
        // The list uses the front-250 image, while the Cover value below uses the full front
        // image; parse clears Cover when the archive reports no front.
        product.setImageURL("https://coverartarchive.org/release/" + mId + "/front-250");

        product.addValue("Title", mTitle);
        product.addValue("Artist", artist);
        product.addValue("Cover", "https://coverartarchive.org/release/" + mId + "/front");
        // The area name of the first release event that has an area; when none has one, mCountry
        // is used instead.
        String area = mReleaseEvents != null ? mReleaseEvents.stream().filter(e -> e.mArea != null)
                .map(e -> e.mArea.mName).findFirst().orElse(null) : null;
        product.addValue("Area", area != null ? area : mCountry);
        product.addValue("Year", year);
        product.addValue("Barcode", mBarcode);
        if (mMedia != null) {
            // Distinct formats only, e.g. two CD media give "CD".
            product.addValue("Format", mMedia.stream().map(m -> m.mFormat).filter(Objects::nonNull).distinct()
                    .collect(Collectors.joining(", ")));
        }
        // Example: no top-level count and media with 12 and 10 tracks give "22"; a medium without
        // a count adds 0.
        Integer trackCount = mTrackCount;
        if (trackCount == null && mMedia != null) {
            trackCount = mMedia.stream().mapToInt(m -> m.mTrackCount != null ? m.mTrackCount : 0).sum();
        }
        product.addValue("Track Count", trackCount != null ? String.valueOf(trackCount) : null);
        product.addValue("Status", mStatus);
        product.addValue("Type", mReleaseGroup != null ? mReleaseGroup.mPrimaryType : null);
        // Label and Catalog Number are added only when label-info is present; each repeated name
        // or number appears once.
        if (mLabelInfo != null) {
            product.addValue("Label", mLabelInfo.stream().filter(l -> l.mLabel != null).map(l -> l.mLabel.mName)
                    .distinct().collect(Collectors.joining(", ")));
            product.addValue("Catalog Number", mLabelInfo.stream().map(l -> l.mCatalogNumber).filter(Objects::nonNull)
                    .distinct().collect(Collectors.joining(", ")));
        }
    }
}
