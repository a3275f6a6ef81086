/*
 * Sends the current user's full name and avatar from the account settings dialog to the server in
 * a background task. On success it stores the returned profile in the local database under the
 * user name and commits it.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetAccountSettingsService extends Service<UserProfileModel3> {
    AccountSettingsDialog.AccountSettings settings;

    public SetAccountSettingsService(AccountSettingsDialog.AccountSettings settings) {
        this.settings = settings;
        // The handler runs on the JavaFX application thread after call returns, and getValue there
        // is the profile the server sent back.
        setOnSucceeded(event -> {
            Database.DB.userProfiles().put(MementoAPI.GET.getUserName(), getValue());
            Database.DB.commit();
        });
    }

    @Override
    protected Task<UserProfileModel3> createTask() {
        return new Task<UserProfileModel3>() {
            @Override
            protected UserProfileModel3 call() throws Exception {
                return MementoAPI.GET.setUserPersonalInfo(MementoAPI.GET.getUserName(), settings.getFullName(), settings.getAvatar());
            }
        };
    }
}
