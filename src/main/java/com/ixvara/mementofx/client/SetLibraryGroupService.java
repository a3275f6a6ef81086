/*
 * Assigns a cloud library to a group, or passes no group, on the server in a background task and
 * returns the server's result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetLibraryGroupService extends Service<MementoResultBase> {
    private LibraryDescriptor3 library;
    private LibrariesGroupModel3 group;

    public SetLibraryGroupService(LibraryDescriptor3 library, LibrariesGroupModel3 group) {
        this.library = library;
        this.group = group;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                // A null group is sent as a null id instead of failing on getId.
                return MementoAPI.GET.setLibraryGroup(library.mModel.mUUID, group != null ? group.getId() : null);
            }
        };
    }
}
