/*
 * Sets a subordinate user's status flag on the server and returns that same user object with its
 * deleted flag updated to match.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetSlaveUserStatusService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private boolean status;

    /**
     * The fields are set before restart, so the new task reads this user and status.
     */
    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, boolean status) {
        this.user = user;
        this.status = status;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setSlaveUserStatus(user.getLogin(), status);
                // Runs only if the server call returned without throwing, so a failed request
                // leaves the local object unchanged.
                user.setDeleted(status);
                return user;
            }
        };
    }
}
