// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core;

import javafx.scene.image.Image;

/**
 * How one display call shows its image: placeholders and which caches it uses.
 */
public class DisplayImageOptions {
    private final Image imageForEmptyUri;
    private final Image imageOnFail;
    private final boolean cacheInMemory;
    private final boolean cacheOnDisk;

    private DisplayImageOptions(Builder builder) {
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnFail = builder.imageOnFail;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
    }

    /** Shown when the URI is null or empty; null clears the view. */
    Image getImageForEmptyUri() {
        return imageForEmptyUri;
    }

    /** Shown when the image cannot be loaded; null clears the view. */
    Image getImageOnFail() {
        return imageOnFail;
    }

    boolean isCacheInMemory() {
        return cacheInMemory;
    }

    boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    public static class Builder {
        private Image imageForEmptyUri;
        private Image imageOnFail;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;

        public Builder showImageForEmptyUri(Image image) {
            imageForEmptyUri = image;
            return this;
        }

        public Builder showImageOnFail(Image image) {
            imageOnFail = image;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
