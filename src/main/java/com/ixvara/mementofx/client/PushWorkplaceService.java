/*
 * Pushes all of a library's queued workplace changes to the cloud in one request, sending the
 * model version, the workplace version and the whole commit map. When the server reports no error,
 * the new workplace version is saved on the library, and the queue is cleared and committed. The
 * task always returns null, so the base class sends every successful run to onPushNull, which
 * posts sync complete, and the empty onPushSuccess is never reached.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoSetLibraryWorkplaceCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.Map;

import javafx.concurrent.Task;

public class PushWorkplaceService extends PushServiceBase {

    public PushWorkplaceService(LocalLibrary library) {
        super(library);
    }

    @Override
    protected void onPushSuccess() {

    }

    @Override
    protected void onPushNull() {
        super.onPushNull();
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_structure");
                Map<String, String> commits = Database.DB.workplaceCloudCommits(library.getUuid());

                // With an empty queue no request is made.
                if (commits.isEmpty()) return null;

                MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult result = MementoAPI.GET.pushWorkplace(library.getUuid(),
                        library.getModelVersion(), library.getWorkplaceVersion(), commits);
                if (!result.isHaveError()) {
                    library.setWorkplaceVersion(result.getWorkplaceVersion());
                    library.persist();
                    // Clears the map taken from the database, and the commit that follows stores
                    // the empty queue.
                    commits.clear();
                    Database.DB.commit();
                }

                return null;
            }
        };
    }
}
