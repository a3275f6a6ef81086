/*
 * Fetches a library's comments newer than the latest one stored locally and merges them into the
 * local comment map keyed by id. The caller supplies the server's last comment time through
 * setLastPullCommentsTime, and the request is skipped when local data is already that recent. The
 * task returns the fetched comments, or an empty list when nothing was fetched.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateCommentsService extends Service<List<EntryCommentModel3>> {
    private String libUUID;
    /**
     * Stays 0 unless the setter is called before start.
     */
    private long lastPullCommentsTime;

    public UpdateCommentsService(String libUUID) {
        this.libUUID = libUUID;
    }

    public UpdateCommentsService setLastPullCommentsTime(long lastPullCommentsTime) {
        this.lastPullCommentsTime = lastPullCommentsTime;
        return this;
    }

    @Override
    protected Task<List<EntryCommentModel3>> createTask() {
        return new Task<List<EntryCommentModel3>>() {
            @Override
            protected List<EntryCommentModel3> call() throws Exception {
                long lastLocalCommentsTime = Database.DB.getLastLibraryCommentTime(libUUID);
                // Example: a pull time of 1000 with a local time of 1200 returns an empty list
                // without any request, while a pull time of 1500 fetches everything after 1200.
                if (lastPullCommentsTime <= lastLocalCommentsTime) {
                    return Collections.emptyList();
                }

                List<EntryCommentModel3> comments = MementoAPI.GET.listComments(libUUID, lastLocalCommentsTime);
                Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(libUUID);
                // Comments already stored under the same id are replaced, and Collectors.toMap
                // throws IllegalStateException if the fetched list itself repeats an id.
                localComments.putAll(comments.stream().collect(Collectors.toMap(o->o.id, o->o)));
                Database.DB.commit();
                return comments;
            }
        };
    }
}
