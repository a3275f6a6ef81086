/*
 * Turns the JSON of a TMDB movie search into one SourceProduct per hit, in result order, keyed by
 * the movie id as a decimal string. Only the hit-level values of DBMovie.fill are set here.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of /3/search/movie: {"page", "results": [...], "total_results", "total_pages"}.
 */
public class DBMovies {
    @SerializedName("results") private List<DBMovie> mResults;

    public static List<SourceProduct> parse(String json) {
        List<SourceProduct> products = new ArrayList<>();
        DBMovies result = new Gson().fromJson(json, DBMovies.class);
        // Paging fields are ignored; empty input or no results gives an empty list.
        if (result == null || result.mResults == null) {
            return products;
        }
        for (DBMovie movie : result.mResults) {
            SourceProduct product = new SourceProduct();
            product.setId(String.valueOf(movie.mId));
            movie.fill(product);
            products.add(product);
        }
        return products;
    }
}
