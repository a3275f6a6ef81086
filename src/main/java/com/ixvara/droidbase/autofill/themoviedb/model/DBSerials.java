/*
 * Turns the JSON of a TMDB series search into one SourceProduct per hit, in result order, keyed by
 * the series id as a decimal string. Only DBSerial.fill runs, so the detail values stay unset.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of /3/search/tv: {"page", "results": [...], "total_results", "total_pages"}.
 */
public class DBSerials {
    @SerializedName("results") private List<DBSerial> mResults;

    public static List<SourceProduct> parse(String json) {
        List<SourceProduct> products = new ArrayList<>();
        DBSerials result = new Gson().fromJson(json, DBSerials.class);
        // Empty input or no results gives an empty list.
        if (result == null || result.mResults == null) {
            return products;
        }
        for (DBSerial serial : result.mResults) {
            SourceProduct product = new SourceProduct();
            product.setId(String.valueOf(serial.mId));
            serial.fill(product);
            products.add(product);
        }
        return products;
    }
}
