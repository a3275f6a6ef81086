/*
 * Autofills music album data from MusicBrainz release records. The constructor registers the
 * offered fields together with the destination controller types each may fill. The base class
 * searches releases and parseResult turns the response into products. The per-id lookup with
 * url-rels and recordings is handed to MBAlbumItem, along with a callback that fetches a Discogs
 * release.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.musicbrainz.models.DiscogsReleaseItem;
import com.ixvara.droidbase.autofill.musicbrainz.models.MBAlbumItem;
import com.ixvara.droidbase.autofill.musicbrainz.models.MBAlbums;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.utils.URIUtils;

import java.util.List;

public class MBAlbumsSource extends MusicBrainzSourceBase {

    public final static String CODE = "music_brainz_albums";

    /**
     * Year and Track Count may fill text or integer fields. Format, Status and Type may fill text,
     * single-choice, radio or tag fields. Styles and Genres may fill text, multi-choice, checkbox
     * or tag fields.
     */
    public MBAlbumsSource() {
        addTextFields("Title", "Artist");
        addImageFields("Cover");
        addTextFields("Area");
        addField("Year", StringFieldController.class, IntFieldController.class, IntListFieldController.class);
        addField("Barcode", StringFieldController.class, BarcodeFieldController.class);
        addField("Format", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class, TagsFieldController.class);
        addTextFields("Tracks");
        addField("Track Count", StringFieldController.class, IntFieldController.class, IntListFieldController.class);
        addField("Status", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class, TagsFieldController.class);
        addField("Type", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class, TagsFieldController.class);
        addTextFields("Label", "Catalog Number");
        addField("Styles", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addLinkFields("Video");
    }

    @Override
    protected void parseExtraResult(String strResult, SourceProduct product) {
        // The callback takes a URL, uses its last path segment as the release id on the Discogs
        // releases API, and returns the response parsed as a DiscogsReleaseItem.
        MBAlbumItem.parse(strResult, product, (url)-> {
            return URIUtils.getFromHttpRequest("https://api.discogs.com/releases/" + URIUtils.getLastUriPath(url), DiscogsReleaseItem.class);
        });
    }

    @Override
    public String getEmptyProductIconImageId() {
        return null;
    }

    /**
     * Album suggestions show an icon.
     */
    public boolean isHaveIconInSuggestions() {
        return true;
    }

    @Override
    protected List<SourceProduct> parseResult(String strResult) {
        return MBAlbums.parseResult(strResult);
    }

    @Override
    protected String getType() {
        // The base class uses this as the path segment in both search and lookup URLs.
        return "release";
    }

    @Override
    protected String getExtraIncludeRequest() {
        // Encoded because the two include values are separated by a space.
        return URIUtils.encodeURLSafe("url-rels recordings");
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.music_album";
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
