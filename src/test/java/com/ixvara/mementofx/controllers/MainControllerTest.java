/*
 * Checks that handing the cloud libraries result to the main window stores the signed-in account's
 * profile in the local database. The test registers and authenticates against a local cloud server
 * and fetches the libraries. It then loads the main view from FXML on the FX thread, with a fresh
 * Stage put into the app's private mainStage field, and passes the libraries to setCloudLibs.
 * Finally it reads the profile back by user name.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3.GetMyLibrariesResult;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.stubs.cloud.CloudServer;

import java.lang.reflect.Field;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainControllerTest {

    @Test
    void signInStoresTheAccountProfileThatAccountSettingsOpensWith() throws Throwable {
        MementoTestSupport.start(true);
        CloudServer server = MementoTestSupport.startCloud();
        try {
            // The account is registered with the display name and email that the assertions below
            // expect to find in the stored profile.
            MementoAPI.GET.register("alice", "secret", "alice@example.com", false, "Alice A");
            // what LoginService hands on to the main window
            MementoAPI.GET.auth("alice", "secret");
            GetMyLibrariesResult libraries = MementoAPI.GET.getCloudLibraries();
            Field mainStage = MementoApp.class.getDeclaredField("mainStage");
            mainStage.setAccessible(true);
            MementoTestSupport.onFx(() -> {
                FXMLLoader loader = new FXMLLoader(MementoApp.class.getResource("/views/main.fxml"), UIUtils.getStringResourceBundle());
                try {
                    // mainStage is filled by reflection before the view loads, taking the place of
                    // the stage the running app would have.
                    mainStage.set(MementoApp.app, new Stage());
                    loader.load();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                ((MainController) loader.getController()).setCloudLibs(libraries);
            });
            // This read happens after onFx has returned, so it sees what setCloudLibs stored.
            UserProfileModel3 profile = Database.DB.getUserProfile(MementoAPI.GET.getUserName());
            assertEquals("Alice A", profile.getName());
            assertEquals("alice@example.com", profile.getEmail());
        } finally {
            server.stop();
        }
    }
}
