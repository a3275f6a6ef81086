/*
 * Fetches the user's storage data on a background task and, once the task succeeds, posts an
 * UpdateStorageEvent carrying the user-storage part.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetStorageCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.UpdateStorageEvent;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetStorageService extends Service<MementoGetStorageCommand3.GetStorageResult> {

    @Override
    protected Task<MementoGetStorageCommand3.GetStorageResult> createTask() {
        return new Task<MementoGetStorageCommand3.GetStorageResult>() {
            @Override
            protected MementoGetStorageCommand3.GetStorageResult call() throws Exception {
                return MementoAPI.GET.getStorage();
            }
        };
    }

    @Override
    protected void succeeded() {
        // succeeded runs on the JavaFX thread after the task completes, so getValue holds the
        // fetched result here.
        MementoApp.postEvent(new UpdateStorageEvent(getValue().getUserStorage()));
    }
}
