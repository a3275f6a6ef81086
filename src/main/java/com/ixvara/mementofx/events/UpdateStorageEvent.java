/*
 * Wraps a UserStorageModel3 passed to the constructor and returned by getStorage without any
 * change.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.UserStorageModel3;

public class UpdateStorageEvent {
    private UserStorageModel3 storage;

    public UpdateStorageEvent(UserStorageModel3 storage) {
        this.storage = storage;
    }

    public UserStorageModel3 getStorage() {
        return storage;
    }
}
