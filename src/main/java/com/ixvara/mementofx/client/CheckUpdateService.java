/*
 * Downloads an update properties file on a background task and compares its build number with the
 * running app's build number. When a newer build exists, the update dialog opens. Otherwise an
 * info alert is shown, but only when the service is not silent. Failures are only logged. checkNow
 * clears the stored "update_ignore" option and runs the check again.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.UpdateDialog;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckUpdateService extends Service<CheckUpdateService.UpdateInfo> {

    private static final Logger log = Logger.getLogger(MementoAPI.class.getName());

    /**
     * The properties parsed from the downloaded update file, with typed getters for its keys.
     */
    public static class UpdateInfo extends Properties {
        public int getBuildNumber() {
            // A missing key makes getProperty return null, and parseInt throws
            // NumberFormatException for both null and non-numeric text. Either case yields 0,
            // which never counts as newer.
            try {
                return Integer.parseInt(getProperty("build_number"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        public String getBuildTime() {
            return getProperty("build_time");
        }
        public String getDownloadURL() {
            return getProperty("download");
        }
        public String getDownloadURLWin() {
            return getProperty("download_win");
        }
        public String getDownloadURLWin64() {
            return getProperty("download_win64");
        }

        public String getChangelogURL() {
            return getProperty("changelog");
        }

        public String getVersion() {
            return getProperty("version");
        }

        /**
         * Newer means strictly greater: for example, local 120 against remote 121 is true, while
         * equal builds are false.
         */
        public boolean isNewVersion() {
            return Integer.parseInt(MementoApp.app.getProperties().getProperty("build_number")) < getBuildNumber();
        }
    }

    /**
     * Defaults to true, so a check that finds no update says nothing. setSilent(false) returns
     * this for chaining and enables the "already latest" alert.
     */
    private boolean silent = true;
    public CheckUpdateService setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    @Override
    protected Task<UpdateInfo> createTask() {
        return new Task<UpdateInfo>() {
            @Override
            protected UpdateInfo call() throws Exception {
                final boolean beta = MementoApp.app.getUserConfigHelper().isBetaChannel();

                OkHttpClient client = HttpClientHelper.okClient;

                Request request = new Request.Builder()
                        .url("https://updates.example/desktop/update" + (beta ? "_beta" : "") +".properties")
                        .build();

                Response response = client.newCall(request).execute();
                UpdateInfo prop = new UpdateInfo();
                // Properties.load parses the body as key=value lines; the getters above read from
                // the resulting map.
                prop.load(response.body().byteStream());
                return prop;
            }
        };
    }

    public void checkNow() {
        // Removing "update_ignore" and committing it before restart makes a manual check ignore
        // any earlier choice to skip an update.
        Database.DB.mainOptionsString().remove("update_ignore");
        Database.DB.commit();
        restart();
    }

    @Override
    protected void failed() {
        super.failed();
        log.log(Level.WARNING, "Can't check latest version", getException());
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        CheckUpdateService.UpdateInfo updateInfo = getValue();

        log.info("Latest version " + updateInfo.getVersion()
                + " Current " + MementoApp.app.getProperties().getProperty("version"));

        // An alert is only shown when the user asked for the check, that is, when silent is false.
        if (updateInfo.isNewVersion()) {
            UpdateDialog.open(updateInfo);
        } else if (!silent){
            Alert alert = new Alert(Alert.AlertType.INFORMATION, CommonStrings.getString("update.have_last_version"), ButtonType.CLOSE);
            MementoApp.app.initTheme(alert);
            alert.setTitle(CommonStrings.getString("update.title"));
            alert.setHeaderText(null);
            alert.showAndWait();
        }
    }
}
