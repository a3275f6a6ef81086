/*
 * Fetches the user's cloud libraries from the server in a background task and returns the raw
 * result without touching the local database.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateLibraryListService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {
    @Override
    protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
        return new Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>() {
            @Override
            protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                return MementoAPI.GET.getCloudLibraries();
            }
        };
    }
}
