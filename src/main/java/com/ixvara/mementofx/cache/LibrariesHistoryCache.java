/*
 * Caches each library's whole change history, loaded from the database and sorted newest first,
 * and serves per-entry slices of it. init must run before the other methods, since historyCache is
 * null until then. update runs UpdateHistoryService in the background for the entry's library.
 * When that service succeeds with a non-empty result, the library's history is reloaded and the
 * entry's own history is handed to the callback.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.history.UpdateHistoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public enum LibrariesHistoryCache {
    GET;

    private LibrariesHistoryCache() {
    }

    private CacheLoader<String, List<EntryHistoryModel3>> historyLoader = new CacheLoader<String, List<EntryHistoryModel3>>() {
        @Override
        public List<EntryHistoryModel3> load(String libUUID) throws Exception {
            // Negating time sorts descending; unlike comments, no items are filtered out here.
            return new ArrayList<>(Database.DB.getLibraryHistory(libUUID).values()
                    .stream()
                    .sorted(Comparator.comparingLong(value -> -value.time))
                    .collect(Collectors.toList()));
        }
    };

    private LoadingCache<String, List<EntryHistoryModel3>> historyCache;

    public void init() {
        historyCache = CacheBuilder.newBuilder().build(historyLoader);
    }

    public List<EntryHistoryModel3> getLibraryHistory(String libUUID) {
        return historyCache.getUnchecked(libUUID);
    }

    public void update(Entry entry, Consumer<List<EntryHistoryModel3>> callback) {
        UpdateHistoryService updateHistoryService = new UpdateHistoryService(entry.getLibUUID());
        // This runs only on success, and only when the service returned at least one item;
        // otherwise neither the reload nor the callback happens.
        updateHistoryService.setOnSucceeded(event -> {
            if (updateHistoryService.getValue().size() > 0) {
                // Guava's refresh loads synchronously when reload is not overridden, so
                // getEntryHistory on the next line reads the reloaded list.
                historyCache.refresh(entry.getLibUUID());
                callback.accept(getEntryHistory(entry));
            }
        });
        // The success handler is registered before start so it is in place when the service
        // finishes.
        updateHistoryService.start();
    }

    public void refresh(String libUUID) {
        historyCache.refresh(libUUID);
    }

    public List<EntryHistoryModel3> getEntryHistory(Entry entry) {
        List<EntryHistoryModel3> history = getLibraryHistory(entry.getLibUUID());
        if (history.isEmpty())
            return Collections.emptyList();
        // Keeps only the items whose entryId matches the entry's UUID, newest first, in a new
        // list.
        return history.stream()
                .filter(c -> entry.getUUID().equals(c.entryId))
                .sorted(Comparator.comparingLong(value -> -value.time))
                .collect(Collectors.toList());
    }
}
