/*
 * Sends a library access right to the server for one library in a background task and returns the
 * right the server reports back.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetLibraryRightService extends Service<LibraryRightModel3> {

    private String libUUID;
    private LibraryRightModel3 right;

    public SetLibraryRightService(String libUUID) {
        this.libUUID = libUUID;
    }

    /**
     * Returns this so a right can be set before start in one chained expression.
     */
    public SetLibraryRightService setRight(LibraryRightModel3 right) {
        this.right = right;
        return this;
    }

    /**
     * Service.restart cancels any running task and starts a new one, which picks up the right
     * stored just before.
     */
    public void restart(LibraryRightModel3 right) {
        setRight(right);
        restart();
    }

    @Override
    protected Task<LibraryRightModel3> createTask() {
        return new Task<LibraryRightModel3>() {
            @Override
            protected LibraryRightModel3 call() throws Exception {
                return MementoAPI.GET.setRight(libUUID, right).getRight();
            }
        };
    }
}
