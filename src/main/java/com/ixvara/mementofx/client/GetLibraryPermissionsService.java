/*
 * Fetches the per-user rights of one library on a background task. The library UUID is fixed at
 * construction, and only the user-rights list is returned from the server's rights result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetLibraryPermissionsService extends Service<List<LibraryRightModel3>> {
    private String libUUID;

    public GetLibraryPermissionsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<LibraryRightModel3>> createTask() {
        return new Task<List<LibraryRightModel3>>() {
            @Override
            protected List<LibraryRightModel3> call() throws Exception {
                MementoGetLibraryRightCommand3.GetLibraryRightResult result = MementoAPI.GET.getRights(libUUID);
                return result.getUserRights();
            }
        };
    }
}
