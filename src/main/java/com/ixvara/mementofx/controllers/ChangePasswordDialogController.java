/*
 * Backs the change-password dialog. change() checks the new password locally, and when the checks
 * pass it restarts a background service. The service asks the server to change the password; after
 * a 200 response it signs in again with the new password and removes the stored password entries
 * from the local options. The progress indicator replaces the input area while the service runs,
 * and showError turns a failure into the error label's text.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class ChangePasswordDialogController extends StackPane implements Initializable{

    /**
     * Minimum length of a new password; the length check and the error message both use it.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    public Label error;
    public PasswordField currentPass;
    public PasswordField newPass;
    public PasswordField newPass2;
    public ProgressIndicator progress;
    public VBox inputLayout;

    /**
     * changeTask is a field initializer, so it already exists when the FXML loader calls this
     * method, even though it is declared further down.
     */
    public void initialize(URL location, ResourceBundle resources) {
        progress.visibleProperty().bind( changeTask.runningProperty() );
        inputLayout.visibleProperty().bind(progress.visibleProperty().not());
        // The error label shows only while it has text; setting null hides it.
        error.visibleProperty().bind(error.textProperty().isNotEmpty());
    }

    public void change() {
        // Checks run in order and stop at the first failure: with 5 characters the length message
        // appears, and with 6 or more but a different repeat the mismatch message appears.
        if ( newPass.getText().length() < MIN_PASSWORD_LENGTH ) {
            error.setText( String.format(CommonStrings.getString("password.min_length"), MIN_PASSWORD_LENGTH) );
        }
        else if ( !StringUtils.equals( newPass.getText(), newPass2.getText() ) ) {
            error.setText( CommonStrings.getString("register.validate.pass") );
        }
        else {
            error.setText(null);
            changeTask.restart();
        }
    }

    /**
     * One reusable service; restart() cancels any earlier run still in progress before starting a
     * new one.
     */
    private Service<MementoResultBase> changeTask = new Service<MementoResultBase>() {
        @Override
        protected Task<MementoResultBase> createTask() {
            return new Task<MementoResultBase>() {
                @Override
                protected MementoResultBase call() throws Exception {
                    MementoResultBase res = MementoAPI.GET.changePassword( currentPass.getText(), newPass.getText() );
                    // Only a 200 response triggers the new sign-in and the removal of the saved
                    // "pass" and "save_pass" options, committed together; any other response is
                    // returned unchanged.
                    if ( res.getResponseCode() == 200 ){
                        MementoAPI.GET.auth( MementoAPI.GET.getUserName(), newPass.getText() );
                        Database.DB.mainOptionsString().remove("pass");
                        Database.DB.mainOptionsString().remove("save_pass");
                        Database.DB.commit();
                    }
                    return res;
                }
            };
        }
    };

    public Service<MementoResultBase> getChangeTask() {
        return changeTask;
    }

    /**
     * Shows the exception message; a request failure with code 503 gets a fixed wrong-password
     * message instead.
     */
    public void showError(Throwable exception) {
        error.setText( exception.getMessage() );
        if ( exception instanceof MementoAPI.MementoRequestException ){
            MementoAPI.MementoRequestException mrqException = (MementoAPI.MementoRequestException) exception;
            int code = mrqException.getResponseCode();
            if ( code == 503 )
                error.setText( CommonStrings.getString("account.change_password.wrong") );
        }
    }
}
