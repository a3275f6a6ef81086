/*
 * Fetches the user's access tokens from the server on a background task and yields the list as
 * returned; it takes no input.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.AccessToken3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ListAccessTokensService extends Service<List<AccessToken3>> {

    @Override
    protected Task<List<AccessToken3>> createTask() {
        return new Task<List<AccessToken3>>() {
            @Override
            protected List<AccessToken3> call() throws Exception {
                return MementoAPI.GET.listAccessTokens();
            }
        };
    }
}
