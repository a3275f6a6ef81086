/*
 * Sends a password-reset request for the entered email in the background and switches the view
 * between the email form, progress and success message based on the service state. initialize
 * binds those visibilities to the service's running flag and to sended, and registers success and
 * failure handlers. send starts the request, and getDisableOK lets the owning dialog block OK
 * while a request runs or the email field is empty.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.ResetPasswordService;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class ResetPasswordDialogController extends StackPane implements Initializable {

    public ProgressIndicator progress;
    public AnchorPane emailLayout;
    public TextField emailField;
    public Label sendSuccess;
    public Label error;

    private ResetPasswordService resetPasswordService = new ResetPasswordService();
    private BooleanProperty sended = new SimpleBooleanProperty();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The form shows only when nothing is running and no request has succeeded. Nothing here
        // resets sended, so after a success the confirmation label replaces the form for the rest
        // of the dialog's life.
        progress.visibleProperty().bind(resetPasswordService.runningProperty());
        emailLayout.visibleProperty().bind(Bindings.and(progress.visibleProperty().not(), sended.not()));
        sendSuccess.visibleProperty().bind(sended);

        resetPasswordService.setOnSucceeded(event -> {
            sended.set(true);
            MementoApp.app.gaEventHit("feature", "reset_password", null);
        });
        resetPasswordService.setOnFailed(this::onFailReset);
    }

    /**
     * A MementoRequestException with response code 404 becomes a localized no-account message that
     * includes the typed email. Any other failure shows the exception's own message.
     */
    private void onFailReset(WorkerStateEvent workerStateEvent) {
        error.setVisible(true);
        if (resetPasswordService.getException() instanceof MementoAPI.MementoRequestException
            && ((MementoAPI.MementoRequestException) resetPasswordService.getException()).getResponseCode() == 404) {
            error.setText(String.format(CommonStrings.getString("lost_password.dialog.no_account"), emailField.getText()));
        }else{
            error.setText(resetPasswordService.getException().getMessage());
        }
    }

    /**
     * restart cancels any running request and starts again with the current email text.
     */
    public void send(){
        resetPasswordService.setEmail(emailField.getText()).restart();
    }

    public BooleanBinding getDisableOK() {
        return Bindings.or(progress.visibleProperty(), emailField.textProperty().isEmpty());
    }

    public boolean isSended() {
        return sended.get();
    }
}
