/*
 * Runs account registration through a controller loaded from FXML and yields a pair of strings
 * from its register callback. The register button only asks the controller to register and never
 * closes the dialog itself. When the controller reports success through the callback, the dialog
 * stores that pair as its result, records a registration event and closes.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CreateAccountDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.Pair;

public class CreateAccountDialog extends DialogFXMLBase<Pair<String, String>, CreateAccountDialogController> {

    public CreateAccountDialog() {
        super("/views/create_account_dialog.fxml");

        setTitle(CommonStrings.getString("register"));
        getController().setRegisterCallback(authPair -> {
            // The result is set directly here because the result converter returns null for every
            // button, so Cancel yields no pair.
            setResult(authPair);
            MementoApp.app.gaEventHit("feature", "register", "email");
            close();
        });

        final ButtonType registerButton = new ButtonType(CommonStrings.getString("register.button"), ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, registerButton);
        getDialogPane().lookupButton(registerButton).disableProperty().bind(getController().getDisableOK());
        // Consuming the action keeps the dialog open; registration may finish later and close it
        // through the callback.
        getDialogPane().lookupButton(registerButton).addEventFilter(ActionEvent.ACTION, ae -> {
            getController().register();
            ae.consume();
        });

        setResultConverter(param -> null);
    }

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public CreateAccountDialog setSlave(boolean slave) {
        getController().setSlave(slave);
        return this;
    }

}
