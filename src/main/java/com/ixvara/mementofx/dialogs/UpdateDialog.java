/*
 * Shows a modal dialog that offers a new build and stores the user's choice so the same build is
 * not offered again for a while. open first asks isShow whether a stored "update_ignore" record
 * hides this build number. If it does not, open builds the dialog, blocks in showAndWait and
 * passes the chosen button to processResult. That method either opens a download link for the
 * platform or writes a "buildNumber_expiryMillis" record to the main options store and commits it.
 * isShow parses that same record, so writer and reader must agree on its format.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.controllers.UpdateDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.sun.javafx.PlatformUtil;

import java.util.Date;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class UpdateDialog extends DialogFXMLBase<ButtonType, UpdateDialogController> {

    /**
     * processResult compares buttons by identity, so these exact instances must be the ones
     * registered with the dialog pane.
     */
    private final ButtonType   downloadButton;
    private final ButtonType   ignoreButton;
    private final ButtonType   remindLaterButton;
    /**
     * The offered update. Its build number goes into the ignore record, and its links feed
     * obtainDownloadURL.
     */
    private CheckUpdateService.UpdateInfo updateInfo;

    public UpdateDialog(CheckUpdateService.UpdateInfo updateInfo) {
        super("/views/update_dialog.fxml");

        this.updateInfo = updateInfo;
        // Application modality blocks input to the app's other windows until the user chooses.
        initModality(Modality.APPLICATION_MODAL);
        getController().setUpdateInfo(updateInfo);
        setTitle(CommonStrings.getString("update.title"));

        downloadButton = new ButtonType(CommonStrings.getString("update.download"));
        ignoreButton = new ButtonType(CommonStrings.getString("update.ignore"));
        remindLaterButton = new ButtonType(CommonStrings.getString("update.remind_later"));

        getDialogPane().getButtonTypes().addAll(downloadButton, ignoreButton, remindLaterButton);
    }

    /**
     * An empty result means no button was chosen. Nothing is stored, so the same build is offered
     * again next time.
     */
    public void processResult(Optional<ButtonType> result) {
        if (!result.isPresent()) {
            return;
        }

        ButtonType buttonType = result.get();
        if (buttonType == downloadButton) {
            URIUtils.openURI(obtainDownloadURL());
        } else if (buttonType == ignoreButton) {
            // Ignore sets the expiry 100 years ahead, which in effect hides this build for good.
            // For example, build 512 stores "512_" followed by the epoch millis of now plus a
            // century. A different build number does not match and is still shown.
            Database.DB.mainOptionsString().put("update_ignore", String.valueOf(updateInfo.getBuildNumber()) + "_" + DateUtils.addYears(new Date(), 100).getTime());
            Database.DB.commit();
        } else if (buttonType == remindLaterButton) {
            // Remind later writes the same key with a one-day expiry, which replaces any earlier
            // record.
            Database.DB.mainOptionsString().put("update_ignore", String.valueOf(updateInfo.getBuildNumber()) + "_" + DateUtils.addDays(new Date(), 1).getTime());
            Database.DB.commit();
        }
    }

    /**
     * On Windows, the 64-bit link is used when the os.arch property contains "64" (e.g. "amd64"),
     * otherwise the 32-bit link. Other platforms get the generic link.
     */
    private String obtainDownloadURL() {
        if (PlatformUtil.isWindows()) {
            boolean x64 = StringUtils.contains(System.getProperty("os.arch"), "64");
            return x64 ? updateInfo.getDownloadURLWin64() : updateInfo.getDownloadURLWin();
        }
        return updateInfo.getDownloadURL();
    }

    /**
     * Returns false only when the stored build matches and its expiry is now or later. For a
     * record "512_T", build 512 before time T gives false, while build 513, or any build after T,
     * gives true.
     */
    public static boolean isShow(int buildNumber) {
        String updateIgnore = Database.DB.mainOptionsString().get("update_ignore");

        if (updateIgnore == null) {
            return true;
        }

        // Expects the "number_millis" form written by processResult. A value without "_" or with
        // non-numeric parts throws from the index or the parse.
        String[] updateIgnoreParts = updateIgnore.split("_");
        int ignoreNumber = Integer.parseInt(updateIgnoreParts[0]);
        long ignoreTime  = Long.parseLong(updateIgnoreParts[1]);

        if (buildNumber == ignoreNumber && ignoreTime >= new Date().getTime()) {
            return false;
        }

        return true;
    }

    public static void open(CheckUpdateService.UpdateInfo updateInfo) {
        if (!isShow(updateInfo.getBuildNumber())) {
            return;
        }

        UpdateDialog dialog = new UpdateDialog(updateInfo);
        Optional<ButtonType> result = dialog.showAndWait();
        dialog.processResult(result);
    }
}
