/*
 * Asks Yes, No or Cancel about unsaved changes while a window closes, blocking until the user
 * answers.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.WindowEvent;

public class SaveChangesDialog extends Alert {

    private SaveChangesDialog() {
        super(AlertType.CONFIRMATION,
                CommonStrings.getString("dialog.changes"),
                ButtonType.YES,
                ButtonType.NO,
                ButtonType.CANCEL);
    }

    public static void show(WindowEvent windowEvent, Runnable saveCallback) {
        SaveChangesDialog dialog = new SaveChangesDialog();

        // Cancel consumes the window event so the window stays open. Yes runs the save callback.
        // No does nothing, so both Yes and No let the close go ahead.
        ButtonType result = dialog.showAndWait().get();
        if (result == ButtonType.CANCEL) {
            windowEvent.consume();
        } else if (result == ButtonType.YES) {
            saveCallback.run();
        }
    }
}
