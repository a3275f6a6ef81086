/*
 * Autofills artist data from MusicBrainz artist records. The constructor registers name, image,
 * area, founded and dissolved years, type and link fields. parseResult builds products from the
 * search response, and MBArtistItem fills in the rest from the url-rels lookup.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.musicbrainz.models.MBArtistItem;
import com.ixvara.droidbase.autofill.musicbrainz.models.MBArtists;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.HttpRequestFactoryImpl;

import java.util.List;

public class MBArtistsSource extends MusicBrainzSourceBase {
    public static final String CODE = "music_brainz_artists";

    @Override
    public String getObjectTitleId() {
        return "autofill.source.music_artist";
    }

    @Override
    public String getCode() {
        return CODE;
    }

    public MBArtistsSource() {
        addTextFields("Name");
        addImageFields("Image");
        addTextFields("Area");
        // Founded and Dissolved may fill text or integer fields.
        addField("Founded", StringFieldController.class, IntFieldController.class, IntListFieldController.class);
        addField("Dissolved", StringFieldController.class, IntFieldController.class, IntListFieldController.class);
        addTextFields("Type");
        addLinkFields("Official homepage", "IMDb", "Last.fm", "Wikipedia");
    }

    /**
     * Artist suggestions show no icon.
     */
    public boolean isHaveIconInSuggestions() {
        return false;
    }

    @Override
    protected String getType() {
        return "artist";
    }

    @Override
    protected String getExtraIncludeRequest() {
        return "url-rels";
    }

    @Override
    protected void parseExtraResult(String strResult, SourceProduct product) {
        // Passes a fresh HttpRequestFactoryImpl to MBArtistItem.parse for each looked-up artist.
        MBArtistItem.parse(strResult, product, new HttpRequestFactoryImpl());
    }

    @Override
    protected List<SourceProduct> parseResult(String strResult) {
        return MBArtists.parse(strResult);
    }
}
