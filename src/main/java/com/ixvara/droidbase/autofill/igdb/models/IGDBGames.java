/*
 * Turns a games search answer into suggestion products, one per game, and reuses IGDBGame for the
 * Gson binding.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a games search asked for the name and cover fields only: a JSON array of games.
 */
public class IGDBGames {
    public static List<SourceProduct> parseResult(String json) {
        List<SourceProduct> products = new ArrayList<>();
        IGDBGame[] games = new Gson().fromJson(json, IGDBGame[].class);
        // Gson yields null for an empty answer; an empty list is returned then.
        if (games == null) {
            return products;
        }
        for (IGDBGame game : games) {
            SourceProduct product = new SourceProduct();
            // The numeric id, as text, becomes the product id for the details request.
            product.setId(String.valueOf(game.mId));
            product.setTitle(game.mName);
            // The list shows the small t_thumb image, while the Cover value holds the t_cover_big
            // one.
            product.setImageURL(game.mCover != null ? game.mCover.getURL("t_thumb") : null);
            product.addValue("Name", game.mName);
            product.addValue("Cover", game.mCover != null ? game.mCover.getURL("t_cover_big") : null);
            products.add(product);
        }
        return products;
    }
}
