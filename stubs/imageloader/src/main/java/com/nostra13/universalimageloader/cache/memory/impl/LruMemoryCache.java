// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.cache.memory.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Decoded images held in memory up to a total size in bytes (4 bytes a pixel). When a new image
 * goes over the limit, the least recently used ones are dropped.
 */
public class LruMemoryCache {
    private final int maxSize;
    private final LinkedHashMap<String, Image> map = new LinkedHashMap<>(0, 0.75f, true);
    private long size;

    /**
     * The library rejects a maxSize of zero or less with IllegalArgumentException; this stub takes
     * any value.
     */
    public LruMemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized Image get(String key) {
        return map.get(key);
    }

    public synchronized void put(String key, Image image) {
        Image previous = map.put(key, image);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        size += sizeOf(image);
        Iterator<Map.Entry<String, Image>> it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Image> eldest = it.next();
            size -= sizeOf(eldest.getValue());
            it.remove();
        }
    }

    private static long sizeOf(Image image) {
        return (long) image.getWidth() * (long) image.getHeight() * 4;
    }
}
