/*
 * Uploads a library's queued entry changes to the cloud in batches of at most 100 as a JavaFX
 * Service. The background task reads the commit queue and the entries from the local database,
 * builds a partial entry model for each commit holding only the changed fields, and sends them
 * with the library's current versions. Commits the server accepted are dropped from the queue, and
 * the returned data version is saved on the library. While queued commits remain, onPushSuccess
 * starts a fresh instance, so batches run one after another until the queue is empty and the
 * sync-complete and push-complete events are posted.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

public class PushEntriesService extends PushServiceBase {
    /**
     * Batch cap: with 250 queued commits, successive runs send 100, 100 and then 50.
     */
    private final int MAX_ENTRIES_BY_REQUEST = 100;

    /**
     * Looks the library up by UUID in the local database, and the base class keeps it for the task
     * and the callbacks.
     */
    public PushEntriesService(String libUUID) {
        super(Database.DB.libraries().get(libUUID));
    }

    public PushEntriesService(LocalLibrary library) {
        super(library);
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_entries");
                Map<String, EntryCommitItem> allCommits = Database.DB.entriesCloudCommits(library.getUuid());
                Map<String, EntryModel3> entries = Database.DB.entries(library.getUuid());
                // Takes the first 100 commits in the map's own iteration order, and the rest wait
                // for the instance started from onPushSuccess.
                List<Map.Entry<String, EntryCommitItem>> commits = allCommits.entrySet().stream().limit(MAX_ENTRIES_BY_REQUEST).collect(Collectors.toList());
                List<String> commitIds = new ArrayList<>();
                // peek records the id of every batched commit, including those whose entry is
                // filtered out next, so those ids can be removed below when nothing is left to
                // send.
                List<EntryModel3> commitModels = commits.stream().
                        peek(e -> commitIds.add(e.getKey())).
                        filter(e -> entries.containsKey(e.getValue().getEntryUUID())).
                        map(e -> createPushEntryModel(entries.get(e.getValue().getEntryUUID()), e.getValue())).collect(Collectors.toList());
                if (commitModels.isEmpty()) {
                    // commits only refer to entries that no longer exist locally
                    commitIds.forEach(allCommits::remove);
                    // Persists the removal, and the null result makes the base class call
                    // onPushNull, which posts sync complete instead of starting another batch.
                    Database.DB.commit();
                    return null;
                } else {
                    // If the server reports that the model or data version does not match, the
                    // call throws and PushServiceBase.failed starts the matching pull service.
                    MementoPushCommand3.PushResult pushResult = MementoAPI.GET.pushEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion(), commitModels);
                    processPushResult(allCommits, commits, pushResult);
                    library.setDataVersion(pushResult.getDataVersion());
                    library.persist();
                    // Files the server asks for are passed to the cloud files manager for a
                    // separate upload.
                    if (pushResult.getNeedUploadFiles() != null) {
                        CloudFilesManager.GET.needUpload(library.getUuid(), pushResult.getNeedUploadFiles());
                    }
                    return pushResult;
                }
            }

            // Only commits whose entry has no update error in the result leave the queue, so
            // rejected changes stay queued for a later push.
            private void processPushResult(Map<String, EntryCommitItem> allCommits, List<Map.Entry<String, EntryCommitItem>> commits, MementoPushCommand3.PushResult pushResult) {
                commits.stream().filter(e -> pushResult.getEntryUpdateError(e.getValue().getEntryUUID()) == null).forEach(e -> allCommits.remove(e.getKey()));
            }

            // Starts from a copy of the local entry and adds the value of each field number listed
            // in the commit, so the request carries only the changed fields.
            private EntryModel3 createPushEntryModel(EntryModel3 source, EntryCommitItem commitItem) {
                EntryModel3 model = new EntryModel3(source);
                for (Integer number : commitItem.getFieldNumbers()) {
                    FieldValueModel3 field = source.getFieldByNumber(number);
                    model.mFieldValues.add(field);
                }
                return model;
            }
        };
    }

    @Override
    protected void onPushNull() {
        super.onPushNull();
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    @Override
    protected void onPushSuccess() {
        // Checks the queue again after this batch and chains a new instance rather than restarting
        // this one.
        if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
            new PushEntriesService(library).start();
        } else
        {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
            MementoApp.postEvent(new PushEntriesCompleteEvent(library.getUuid()));
        }
    }
}
