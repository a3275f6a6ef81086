/*
 * Edits a libraries group on a background task using the title and id fixed at construction, and
 * yields the group from the server's result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class EditLibrariesGroupService extends Service<LibrariesGroupModel3>{

    private String title;
    private Long id;

    public EditLibrariesGroupService(String title, Long id) {
        this.title = title;
        this.id = id;
    }

    @Override
    protected Task<LibrariesGroupModel3> createTask() {
        return new Task<LibrariesGroupModel3>() {
            @Override
            protected LibrariesGroupModel3 call() throws Exception {
                // Every run sends the same id and title, since both are set only in the
                // constructor.
                return MementoAPI.GET.editLibrariesGroup(id, title).getGroup();
            }
        };
    }
}
