/*
 * Pushes a library's queued structure changes to the cloud one commit at a time. start(container)
 * first writes the model to the local commit queue and commits the database, then the task sends
 * the first queued model, decoded from JSON, with the library's current versions. When the server
 * reports no error, the new model version is saved and that commit is removed. onPushSuccess then
 * runs another model push while model commits remain, otherwise an entries push if entry commits
 * are queued, and otherwise posts sync complete.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.Map;

import javafx.concurrent.Task;

public class PushModelService extends PushServiceBase {
    public PushModelService(LocalLibrary library) {
        super(library);
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_structure");
                Map<String, String> commits = Database.DB.modelCloudCommits(library.getUuid());
                if (commits.isEmpty()) return null;

                // Only the first queued commit is sent per run, and the rest are handled by the
                // instance chained in onPushSuccess.
                Map.Entry<String, String> modelCommit = commits.entrySet().iterator().next();
                MementoPushCommand3.PushResult pushResult = MementoAPI.GET.pushModel(library.getUuid(),
                        library.getModelVersion(), library.getDataVersion(),
                        ModelUtils.gson.fromJson(modelCommit.getValue(), MementoPushCommand3.PushAttr.LibraryModelContainer.class));
                // On a reported error the commit stays queued and the library's version is left
                // unchanged.
                if (!pushResult.isHaveError()) {
                    library.setModelVersion(pushResult.getModelVersion());
                    library.persist();
                    commits.remove(modelCommit.getKey());
                    Database.DB.commit();
                }
                return pushResult;
            }
        };
    }

    @Override
    protected void onPushSuccess() {
        if (Database.DB.isHaveModelCloudCommits(library.getUuid())) {
            new PushModelService(library).start();
        }
        else if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
            new PushEntriesService(library).start();
        } else {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
        }
    }

    public void start(MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        // The model is queued and committed before the task runs, so the change stays stored even
        // if the push fails.
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
        Database.DB.commit();
        start();
    }
}
