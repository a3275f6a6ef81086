/*
 * Runs a two-step password reset: the first OK press makes the controller send and keeps the
 * dialog open. Once the controller reports it has sent, OK closes normally. The enabled state of
 * OK follows the controller's disable property.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ResetPasswordDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class ResetPasswordDialog extends DialogFXMLBase<Void, ResetPasswordDialogController> {

    public ResetPasswordDialog() {
        super("/views/reset_password_dialog.fxml");
        setTitle(CommonStrings.getString("lost_password.dialog.title"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, ae -> {
            if(!getController().isSended()) {
                getController().send();
                // Consuming stops this press from closing the dialog.
                ae.consume();
            }
        });
    }
}
