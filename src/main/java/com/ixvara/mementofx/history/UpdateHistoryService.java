package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Fetches the library's history records newer than the newest local one and merges them into the
 * local store. The value is the fetched records only.
 */
public class UpdateHistoryService extends Service<List<EntryHistoryModel3>> {
    private String libUUID;

    public UpdateHistoryService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<EntryHistoryModel3>> createTask() {
        return new Task<List<EntryHistoryModel3>>() {
            @Override
            protected List<EntryHistoryModel3> call() throws Exception {
                long lastLocalHistoryTime = Database.DB.getLastLibraryHistoryTime(libUUID);
                // Only records after the newest local time are fetched.
                List<EntryHistoryModel3> history = MementoAPI.GET.listHistory(libUUID, lastLocalHistoryTime);
                // Keyed by id, so a record fetched again replaces the local copy.
                Map<Long, EntryHistoryModel3> localHistory = Database.DB.getLibraryHistory(libUUID);
                // On repeated ids within one fetch the later record wins, so toMap does not throw.
                localHistory.putAll(history.stream().collect(Collectors.toMap(h -> h.id, h -> h, (a, b) -> b)));
                // Commits the merge before the fetched records are returned.
                Database.DB.commit();
                return history;
            }
        };
    }
}
