/*
 * Tells the user a limit has been reached, with the title looked up from a string-resource key and
 * the message shown as given. The two-argument constructor always adds an upgrade button beside
 * Cancel. The dialog's result is the ButtonType pressed, so an upgrade choice shows up as the
 * button whose data is APPLY.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class CloudLimitDialog extends Dialog<ButtonType> {

    public CloudLimitDialog(String titleId, String message) {
        this(titleId, message, true);
    }

    public CloudLimitDialog(String titleId, String message, boolean showUpgradeButton) {
        // titleId is a resource key to look up, while message is displayed exactly as passed in.
        setTitle(CommonStrings.getString(titleId));
        setContentText(message);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        if (showUpgradeButton) {
            final ButtonType upgradeButton = new ButtonType(CommonStrings.getString("limit.upgrade"), ButtonBar.ButtonData.APPLY);
            getDialogPane().getButtonTypes().add(upgradeButton);
        }
    }


}
