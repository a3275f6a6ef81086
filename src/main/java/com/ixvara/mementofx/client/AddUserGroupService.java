/*
 * Runs a background JavaFX service that creates a user group through the Memento API and yields
 * the created group model.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AddUserGroupService extends Service<UserGroupModel3> {

    private String groupName;

    /**
     * The name is stored before restart so that the new task's call() reads this value. The field
     * is read again by every later run.
     */
    public void restart(String groupName) {
        this.groupName = groupName;
        restart();
    }

    @Override
    protected Task<UserGroupModel3> createTask() {
        return new Task<UserGroupModel3>() {
            @Override
            protected UserGroupModel3 call() throws Exception {
                return MementoAPI.GET.addUserGroup(groupName).getGroup();
            }
        };
    }
}
