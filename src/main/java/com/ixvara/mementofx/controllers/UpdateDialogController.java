/*
 * Fills the update dialog from an update check result: the running version and build beside the
 * offered ones, a notice naming the new version, and the changelog page loaded into the web view.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.resources.CommonStrings;

import java.util.Properties;

import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

public class UpdateDialogController extends BorderPane {
    public Label current_version;
    public Label new_version;
    public Label update_text;
    public WebView changelog;

    public void setUpdateInfo(CheckUpdateService.UpdateInfo updateInfo) {
        Properties properties = MementoApp.app.getProperties();
        // The version comes from the app properties and the build text from AboutDialogController.
        current_version.setText(properties.getProperty("version") + " (" + AboutDialogController.getBuildString() + ")");
        new_version.setText(updateInfo.getVersion() + " (" + String.format(CommonStrings.getString("build"), updateInfo.getBuildNumber(), updateInfo.getBuildTime()) + ")");
        update_text.setText(String.format(CommonStrings.getString("update.text"), updateInfo.getVersion()));
        changelog.getEngine().load(updateInfo.getChangelogURL());
    }
}
