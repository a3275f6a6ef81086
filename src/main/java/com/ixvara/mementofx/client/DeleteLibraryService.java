/*
 * Deletes a library on the server on a background task, and removes its local database copy only
 * after the server accepts the deletion.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeleteLibraryService extends Service<MementoResultBase3> {

    private String libUUID;

    public DeleteLibraryService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<MementoResultBase3> createTask() {
        return new Task<MementoResultBase3>() {
            @Override
            protected MementoResultBase3 call() throws Exception {
                final MementoResultBase3 res = MementoAPI.GET.deleteLibrary(libUUID);
                // Only a 200 response deletes the local library; any other code keeps local data,
                // and the result is returned for the caller to check.
                if (res.getResponseCode() == 200) {
                    Database.DB.deleteLibrary(libUUID);
                }
                return res;
            }
        };
    }
}
