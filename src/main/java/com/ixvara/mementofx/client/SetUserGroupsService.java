/*
 * Replaces a subordinate user's group ids on the server in a background task and returns the same
 * user object with its groups updated.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import java.util.ArrayList;
import java.util.Collection;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetUserGroupsService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private Collection<Long> groups;

    /**
     * Both fields must be set before restart, because the task reads them when it runs.
     */
    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, Collection<Long> groups) {
        this.user = user;
        this.groups = groups;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setUserGroups(user.getLogin(), groups);
                // Stores a new list copy, so later changes to the caller's collection do not reach
                // the user object.
                user.setGroups(new ArrayList<>(groups));
                return user;
            }
        };
    }


}
