/*
 * Fetches the account's slave users from the server on a background task and yields the server's
 * result unchanged; it takes no input, so each restart repeats the same request.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetSlaveUsersService extends Service<MementoGetSlaveUsersCommand.SlaveUsersResult> {

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUsersResult> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUsersResult>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUsersResult call() throws Exception {
                return MementoAPI.GET.getSlaveUsers();
            }
        };
    }
}
