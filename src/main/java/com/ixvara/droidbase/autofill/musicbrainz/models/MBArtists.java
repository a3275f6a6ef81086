/*
 * Turns the JSON of a MusicBrainz artist search into one SourceProduct per artist, in the order
 * given. Each product gets the artist id, then MBArtistItem.fill adds the search-level values.
 */
package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a MusicBrainz artist search: {"artists": [...]}.
 */
public class MBArtists {
    @SerializedName("artists") private List<MBArtistItem> mArtists;

    public static List<SourceProduct> parse(String json) {
        List<SourceProduct> products = new ArrayList<>();
        MBArtists result = new Gson().fromJson(json, MBArtists.class);
        // Empty input or a missing "artists" key gives an empty list rather than null.
        if (result == null || result.mArtists == null) {
            return products;
        }
        for (MBArtistItem artist : result.mArtists) {
            SourceProduct product = new SourceProduct();
            product.setId(artist.mId);
            artist.fill(product);
            products.add(product);
        }
        return products;
    }
}
