/*
 * Keeps one shared enum instance with two Guava loading caches keyed by library uuid: the field
 * templates of each library, and a map from entry uuid to Entry for each library. Entry loading
 * reads field templates through ModelUtils.getFields, which is served by the first cache. Writers
 * drop the entries cache through invalidateEntriesCache after committing. A single background
 * thread can warm the entries cache ahead of use, and stop shuts that thread down.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum  ModelCache {
    INSTANCE;

    private static final Logger log = Logger.getLogger(ModelCache.class.getName());

    /**
     * No size or expiry limit is set, so a library's templates stay cached until that key is
     * invalidated. The loader copies the filtered templates from getFieldsMap into a list.
     */
    private LoadingCache<String, Collection<FieldTemplate>> fieldTemplatesCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Collection<FieldTemplate>>() {
                @Override
                public Collection<FieldTemplate> load(@NotNull String libUUID) throws Exception {
                    return new ArrayList<>(ModelUtils.getFieldsMap(libUUID).values());
                }
            });

    public LoadingCache<String, Collection<FieldTemplate>> getFieldTemplatesCache() {
        return fieldTemplatesCache;
    }

    /**
     * The loader wraps every stored entry model of the library, whatever its status, keyed by
     * mUUID.
     */
    private LoadingCache<String, Map<String, Entry>> entriesCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Map<String, Entry>>() {
                @Override
                public Map<String, Entry> load(@NotNull String libUUID) throws Exception {
                    return loadEntries(libUUID);
                }

                @NotNull
                private Map<String, Entry> loadEntries(@NotNull String libUUID) {
                    // Start time for the load duration logged at CONFIG level below.
                    long t = System.currentTimeMillis();
                    Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
                    Collection<EntryModel3> values = Database.DB.entries(libUUID).values();
                    Map<String, Entry> result = new HashMap<>();
                    for(EntryModel3 m : values) {
                        result.put(m.mUUID, Entry.create(m, fields, libUUID));
                    }
                    log.log(Level.CONFIG, "Loading " + result.values().size() + " entries to cache for " + (System.currentTimeMillis() - t) + " ms");
                    return result;
                }
            });

    public LoadingCache<String, Map<String, Entry>> getEntriesCache() {
        return entriesCache;
    }

    /**
     * A single thread, so warm-up loads run one at a time in the order they were submitted.
     */
    private final ExecutorService updateCacheExecutor = Executors.newSingleThreadExecutor();

    public void prepareEntriesCache(String libUUID) {
        // getUnchecked loads the value if it is absent, and the result is discarded. Any load
        // failure ends up in the Future that submit returns, which is not kept.
        updateCacheExecutor.submit(() -> entriesCache.getUnchecked(libUUID));
    }

    public void stop() {
        // Already queued warm-ups still run, but any submit after this is rejected by the
        // executor.
        updateCacheExecutor.shutdown();
    }

    public static void invalidateEntriesCache(String libUUID) {
        INSTANCE.getEntriesCache().invalidate(libUUID);
    }
}
