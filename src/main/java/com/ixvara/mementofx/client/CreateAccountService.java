/*
 * Registers a new Memento account on a background task with the values given to set; the service
 * produces no result value.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CreateAccountService extends Service<Void> {

    private String username;
    private String email;
    private String pass;
    private boolean slave;
    private String fullName;

    /**
     * Stores all five values and returns this, so calls can chain as set(...).start(). The values
     * must be set before the task runs, because call() reads the fields.
     */
    public CreateAccountService set(String username, String pass, String email, boolean slave, String fullName) {
        this.email = email;
        this.pass = pass;
        this.username = username;
        this.slave = slave;
        this.fullName = fullName;
        return this;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Errors from register surface as task exceptions, which put the service in its
                // failed state.
                MementoAPI.GET.register(username, pass, email, slave, fullName);
                return null;
            }
        };
    }
}
