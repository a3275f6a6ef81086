/*
 * Turns the JSON of a MusicBrainz release search into one SourceProduct per release, in the order
 * given. Each product gets the release's id first and is then handed to the release to add its own
 * values.
 */
package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a MusicBrainz release search: {"releases": [...]}.
 */
public class MBAlbums {
    @SerializedName("releases") private List<MBAlbumItem> mReleases;

    public static List<SourceProduct> parseResult(String json) {
        List<SourceProduct> products = new ArrayList<>();
        MBAlbums result = new Gson().fromJson(json, MBAlbums.class);
        // Gson returns null for empty input and the key may be absent; either way the result is an
        // empty list, never null.
        if (result == null || result.mReleases == null) {
            return products;
        }
        for (MBAlbumItem release : result.mReleases) {
            SourceProduct product = new SourceProduct();
            product.setId(release.mId);
            release.fill(product);
            products.add(product);
        }
        return products;
    }
}
