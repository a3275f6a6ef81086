package com.ixvara.mementofx.icons;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an image search: the images found and the total number of matches.
 */
public class ImagesResult {
    private final List<ImageItem> images;
    /**
     * Counts all matches, not only the images of this page.
     */
    private final int total;

    public ImagesResult(List<ImageItem> images, int total) {
        // Copied, so later changes to the list passed in, such as a subList view, never change
        // this page.
        this.images = new ArrayList<>(images);
        this.total = total;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public int getTotal() {
        return total;
    }

    /**
     * An image found: the url of its small preview and the url to download it from.
     */
    public static class ImageItem {
        public final String preview;
        public final String download;

        public ImageItem(String preview, String download) {
            this.preview = preview;
            this.download = download;
        }
    }
}
