/*
 * Keeps, per library UUID, an in-memory list of that library's non-deleted comments, loaded from
 * the database and ordered by newest edit first. init must run before any other call, because the
 * cache field stays null until then. Entry-level views are filtered out of the cached library
 * list. add inserts into that same cached list, so later reads see the new comment without a
 * reload.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public enum LibrariesCommentsCache {
    GET;

    private LibrariesCommentsCache() {
    }

    private CacheLoader<String, List<EntryCommentModel3>> commentsLoader = new CacheLoader<String, List<EntryCommentModel3>>() {
        @Override
        public List<EntryCommentModel3> load(String libUUID) throws Exception {
            // Copying into an ArrayList keeps the cached list mutable, which add depends on.
            // Negating editTime sorts descending: edit times 5 and 9 come out as 9, then 5.
            return new ArrayList<>(Database.DB.getLibraryComments(libUUID).values()
                    .stream()
                    .filter(c -> !c.isDeleted())
                    .sorted(Comparator.comparingLong(value -> -value.editTime))
                    .collect(Collectors.toList()));
        }
    };

    private LoadingCache<String, List<EntryCommentModel3>> commentsCache;

    public void init() {
        commentsCache = CacheBuilder.newBuilder().build(commentsLoader);
    }

    public List<EntryCommentModel3> getLibraryComments(String libUUID) {
        return commentsCache.getUnchecked(libUUID);
    }

    public void add(String libUUID, EntryCommentModel3 comment) {
        // Index 0 keeps the newest-first order and changes the cached list in place; a later
        // refresh replaces it with a freshly loaded list.
        getLibraryComments(libUUID).add(0, comment);
    }

    public void refresh(String libUUID) {
        commentsCache.refresh(libUUID);
    }

    public List<EntryCommentModel3> getEntryComments(String libUUID, String entryUUID) {
        List<EntryCommentModel3> comments = getLibraryComments(libUUID);
        if (comments.isEmpty())
            return Collections.emptyList();
        // Each call builds a new list, newest creation first, so callers cannot change the cache
        // through the result.
        return comments.stream()
                .filter(c -> entryUUID.equals(c.entryId))
                .sorted(Comparator.comparingLong(value -> -value.createTime))
                .collect(Collectors.toList());
    }
}
