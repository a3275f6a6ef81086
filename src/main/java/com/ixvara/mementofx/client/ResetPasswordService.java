package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Asks the server to send a password reset mail to the given address; set the email before
 * starting, because the task reads the field when it runs.
 */
public class ResetPasswordService extends Service<Void> {

    private String email;

    /**
     * Set this before start or restart, since each run makes a new task.
     */
    public ResetPasswordService setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Any error thrown here puts the service in the FAILED state.
                MementoAPI.GET.resetPassword(email);
                return null;
            }
        };
    }
}
