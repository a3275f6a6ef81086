/*
 * Shows a change-password form loaded from FXML and ties the OK button to the controller's
 * background change service. Pressing OK starts the change through the controller instead of
 * closing the dialog. The dialog closes only when that service succeeds, and a failure is handed
 * back to the controller to display.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.controllers.ChangePasswordDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class ChangePasswordDialog extends DialogFXMLBase<Void, ChangePasswordDialogController> {

    public ChangePasswordDialog() {
        super("/views/change_password_dialog.fxml");

        setTitle(CommonStrings.getString("account.change_password"));
        UIUtils.setDialogIcon(this, "/images/toolbar/key-30.png");

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        final Service<MementoResultBase> changeTask = getController().getChangeTask();

        // Binding to the running property keeps OK disabled while a change is in flight, so a
        // second click cannot start another run.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(changeTask.runningProperty());
        // Consuming the action stops the dialog's default close on OK, so closing waits for the
        // service's success handler.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, ae -> {
            getController().change();
            ae.consume();
        });

        changeTask.setOnSucceeded(event -> close());
        changeTask.setOnFailed(event -> getController().showError(changeTask.getException()));
    }

}
