package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.IHttpRequestFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * One MusicBrainz artist, as found by a search or looked up with url-rels. The link fields come
 * from the URL relationships; the image is the Wikimedia Commons file of the "image" relationship.
 */
public class MBArtistItem {
    private static final Logger log = Logger.getLogger(MBArtistItem.class.getName());

    /**
     * Package-visible so the search-list parser can set the product id from it.
     */
    @SerializedName("id") String mId;
    @SerializedName("name") private String mName;
    @SerializedName("type") private String mType;
    @SerializedName("disambiguation") private String mDisambiguation;
    @SerializedName("area") private Area mArea;
    @SerializedName("life-span") private LifeSpan mLifeSpan;
    @SerializedName("relations") private List<MBRelation> mRelations;

    static class Area {
        @SerializedName("name") String mName;
    }

    private static class LifeSpan {
        @SerializedName("begin") private String mBegin;
        @SerializedName("end") private String mEnd;
    }

    /**
     * Adds the looked-up artist's values to the product. Without a Wikipedia relationship, the
     * Wikipedia link is taken from the Wikidata item, in the default locale's language or else
     * English.
     */
    public static void parse(String json, SourceProduct product, IHttpRequestFactory requestFactory) {
        // An empty string parses to null, and then nothing is added to the product.
        MBArtistItem artist = new Gson().fromJson(json, MBArtistItem.class);
        if (artist == null) {
            return;
        }
        artist.fill(product);
        product.addValue("Official homepage", MBRelation.findURL(artist.mRelations, "official homepage"));
        product.addValue("IMDb", MBRelation.findURL(artist.mRelations, "IMDb"));
        product.addValue("Last.fm", MBRelation.findURL(artist.mRelations, "last.fm"));

        String imageURL = MBRelation.findURL(artist.mRelations, "image");
        if (imageURL != null) {
            // A commons page such as .../wiki/File:Name.jpg; Special:FilePath serves the file itself.
            // The segment comes back decoded, so it is encoded again, spaces as underscores.
            String fileName = StringUtils.removeStart(requestFactory.getLastPathSegment(imageURL), "File:");
            // For example, "File:Café x.jpg" becomes "Caf%C3%A9_x.jpg" after the prefix is
            // dropped, the space is replaced and the name is UTF-8 encoded.
            product.addValue("Image", "https://commons.wikimedia.org/wiki/Special:FilePath/"
                    + URLEncoder.encode(fileName.replace(' ', '_'), StandardCharsets.UTF_8));
        }

        String wikipediaURL = MBRelation.findURL(artist.mRelations, "wikipedia");
        String wikidataURL = MBRelation.findURL(artist.mRelations, "wikidata");
        // Wikidata is only asked when MusicBrainz gives no Wikipedia link, which costs one more
        // request per lookup.
        if (wikipediaURL == null && wikidataURL != null) {
            // The item id is the last path segment, e.g. ".../wiki/Q42" gives "Q42".
            wikipediaURL = getWikipediaURL(requestFactory, requestFactory.getLastPathSegment(wikidataURL));
        }
        product.addValue("Wikipedia", wikipediaURL);
    }

    /**
     * Reads the item's site links from Special:EntityData; null when there is none or the request
     * fails.
     */
    private static String getWikipediaURL(IHttpRequestFactory requestFactory, String wikidataId) {
        try {
            String json = requestFactory.get("https://www.wikidata.org/wiki/Special:EntityData/" + wikidataId + ".json");
            if (json == null) {
                return null;
            }
            // The answer nests the entity under "entities" by the same id that was requested.
            JsonObject entity = new Gson().fromJson(json, JsonObject.class).getAsJsonObject("entities").getAsJsonObject(wikidataId);
            JsonObject siteLinks = entity != null ? entity.getAsJsonObject("sitelinks") : null;
            if (siteLinks == null) {
                return null;
            }
            // Site keys are the language code plus "wiki", e.g. "de" gives "dewiki".
            JsonObject siteLink = siteLinks.getAsJsonObject(Locale.getDefault().getLanguage() + "wiki");
            if (siteLink == null) {
                siteLink = siteLinks.getAsJsonObject("enwiki");
            }
            return siteLink != null && siteLink.has("url") ? siteLink.get("url").getAsString() : null;
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't load wikidata item " + wikidataId, e);
            return null;
        }
    }

    /**
     * Values both a search hit and a lookup carry; also sets what the suggestion list shows.
     */
    void fill(SourceProduct product) {
        product.setTitle(mName);
        // The hint prefers the disambiguation, then the area name, and is null when both are
        // missing.
        product.setHint(StringUtils.isNotEmpty(mDisambiguation) ? mDisambiguation : (mArea != null ? mArea.mName : null));
        product.addValue("Name", mName);
        product.addValue("Area", mArea != null ? mArea.mName : null);
        // Only the years, as they may go into integer fields.
        product.addValue("Founded", mLifeSpan != null ? year(mLifeSpan.mBegin) : null);
        product.addValue("Dissolved", mLifeSpan != null ? year(mLifeSpan.mEnd) : null);
        product.addValue("Type", mType);
    }

    /**
     * The year of a "YYYY", "YYYY-MM" or "YYYY-MM-DD" date.
     */
    private static String year(String date) {
        // "1969-05" gives "1969"; a date shorter than four characters gives null.
        return date != null && date.length() >= 4 ? date.substring(0, 4) : null;
    }
}
