/*
 * Adds the backdrop images of a TMDB movie or series to an existing product as one comma-joined
 * URL list. Posters in the same answer are not read; DBMovie.getImageURL builds each URL.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The answer of /3/movie/{id}/images or /3/tv/{id}/images: {"id", "backdrops": [...], "posters":
 * [...]}.
 */
public class MBImages {
    private static final String BACKDROP_SIZE = "w1280";

    @SerializedName("backdrops") private List<Image> mBackdrops;

    private static class Image {
        @SerializedName("file_path") private String mFilePath;
    }

    /**
     * Sets the "Backdrops" value to the backdrop URLs joined with ",".
     */
    public static void parseImages(String json, SourceProduct product) {
        MBImages images = new Gson().fromJson(json, MBImages.class);
        // No backdrops key leaves the product untouched.
        if (images == null || images.mBackdrops == null) {
            return;
        }
        product.addValue("Backdrops", images.mBackdrops.stream()
                .map(i -> DBMovie.getImageURL(BACKDROP_SIZE, i.mFilePath)).collect(Collectors.joining(",")));
    }
}
