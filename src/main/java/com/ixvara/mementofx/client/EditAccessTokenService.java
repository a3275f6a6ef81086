/*
 * Sends an edited access token to the server on a background task and yields the token the server
 * returns.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.AccessToken3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class EditAccessTokenService extends Service<AccessToken3> {
    private AccessToken3 token;

    @Override
    protected Task<AccessToken3> createTask() {
        return new Task<AccessToken3>() {
            @Override
            protected AccessToken3 call() throws Exception {
                return MementoAPI.GET.editAccessToken(token);
            }
        };
    }

    /**
     * Stores the token before restarting so the new task's call reads it; the plain restart would
     * reuse the last token.
     */
    public void restart(AccessToken3 token) {
        this.token = token;
        restart();
    }
}
