/*
 * Hands out one Guava cache per library UUID, created on first request. Each cache drops an item
 * 10 minutes after its last access and holds at most 1000 items.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public enum LibraryCommonCache {
    GET;


    private Map<String, Cache<String, Object>> caches = new HashMap<>();

    /**
     * Synchronized because HashMap is not thread-safe, and the check-then-put must not build two
     * caches for one library.
     */
    public synchronized Cache<String, Object> get(String libUUID) {
        Cache<String, Object> cache = caches.get(libUUID);
        if (cache == null) {
            cache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).maximumSize(1000).build();
            caches.put(libUUID, cache);
        }
        return cache;
    }

    /**
     * Goes through get, so clearing a library that was never used first creates an empty cache for
     * it.
     */
    public void clear(String libUUID) {
        get(libUUID).invalidateAll();
    }
}
