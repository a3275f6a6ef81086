/*
 * Shows a limit message with a Cancel button and an upgrade button. The upgrade ButtonType is a
 * local variable, so callers can recognise it only by its APPLY button data or its text.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class LiteLimitDialog extends Dialog<ButtonType> {

    public LiteLimitDialog() {
        setTitle(CommonStrings.getString("welcome.lite_version"));
        setContentText(CommonStrings.getString("lite_version.limit"));
        final ButtonType upgradeButton = new ButtonType(CommonStrings.getString("limit.upgrade"), ButtonBar.ButtonData.APPLY);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, upgradeButton);
    }
}
