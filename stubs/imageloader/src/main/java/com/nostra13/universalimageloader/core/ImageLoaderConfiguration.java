// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * The caches and default options the loader is set up with.
 */
public class ImageLoaderConfiguration {
    final UnlimitedDiskCache diskCache;
    final LruMemoryCache memoryCache;
    final DisplayImageOptions defaultDisplayImageOptions;

    private ImageLoaderConfiguration(Builder builder) {
        // Unset caches stay null and are skipped; the library builds default ones instead.
        diskCache = builder.diskCache;
        memoryCache = builder.memoryCache;
        defaultDisplayImageOptions = builder.defaultDisplayImageOptions != null
                ? builder.defaultDisplayImageOptions : new DisplayImageOptions.Builder().build();
    }

    public static class Builder {
        private UnlimitedDiskCache diskCache;
        private LruMemoryCache memoryCache;
        private DisplayImageOptions defaultDisplayImageOptions;

        public Builder diskCache(UnlimitedDiskCache diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public Builder memoryCache(LruMemoryCache memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        /**
         * Options for display calls that pass none.
         */
        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            this.defaultDisplayImageOptions = options;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
