/*
 * Deletes a libraries group on the server by id in a background task and returns the API result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeleteLibrariesGroupService extends Service<MementoResultBase> {

    private long groupId;

    public DeleteLibrariesGroupService(long groupId) {
        this.groupId = groupId;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.deleteLibrariesGroup(groupId);
            }
        };
    }
}
