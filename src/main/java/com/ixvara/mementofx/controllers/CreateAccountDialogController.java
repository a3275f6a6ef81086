/*
 * Controller for an account sign-up form that checks the entered fields, then runs a
 * CreateAccountService in the background and reports the result. initialize wires the service's
 * success and failure handlers, swaps the form for a progress indicator while the service runs,
 * and shows the error label only when it holds text. setRegisterCallback must be called before
 * register, because a successful request passes the entered username and password to that
 * callback. getDisableOK supplies the condition for disabling the confirm action.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.CreateAccountService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class CreateAccountDialogController extends StackPane implements Initializable {
    public TextField username;
    public TextField pass;
    public TextField pass2;
    public TextField email;
    public ProgressIndicator progress;
    public VBox registerLayout;
    public Label error;
    public TextField fullname;

    private Consumer<Pair<String, String>> registerCallback;
    /**
     * Passed unchanged to the service with each request.
     */
    private boolean slave;

    private CreateAccountService createAccountService = new CreateAccountService();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        createAccountService.setOnFailed(this::onFail);
        // On success the callback receives the username and password exactly as typed.
        createAccountService.setOnSucceeded(event -> registerCallback.accept(getAuthPair()));

        progress.visibleProperty().bind(createAccountService.runningProperty());
        registerLayout.visibleProperty().bind(progress.visibleProperty().not());
        // Lowercases every inserted chunk, whether typed or pasted, so the email field never holds
        // uppercase letters.
        email.setTextFormatter(new TextFormatter<>(change -> {
            change.setText(change.getText().toLowerCase());
            return change;
        }));

        error.visibleProperty().bind(error.textProperty().isNotEmpty());
        error.managedProperty().bind(error.visibleProperty());
        // Resizes the window whenever the error text changes, so showing or hiding the label fits
        // the dialog to its content.
        error.textProperty().addListener((observable, oldValue, newValue) -> {
            error.getScene().getWindow().sizeToScene();
        });
    }

    public CreateAccountDialogController setSlave(boolean slave) {
        this.slave = slave;
        return this;
    }

    public void setRegisterCallback(Consumer<Pair<String, String>> registerCallback) {
        this.registerCallback = registerCallback;
    }

    public Pair<String, String> getAuthPair() {
        return new Pair<>(username.getText(), pass.getText());
    }

    /**
     * A server error carries a code that becomes part of a message key, so code X is looked up as
     * register.fail.X; any other failure shows the exception's own message.
     */
    private void onFail(WorkerStateEvent workerStateEvent) {
        Throwable exception = createAccountService.getException();
        if(exception instanceof MementoAPI.MementoRequestException) {
            final String errorMsg = ((MementoAPI.MementoRequestException) exception).getErrorMessage();
            error.setText(CommonStrings.getString("register.fail." + errorMsg));
        } else {
            error.setText(exception.getLocalizedMessage());
        }
    }

    /**
     * True while the username, either password field or the email is empty, or while a request is
     * running; full name is optional.
     */
    public BooleanBinding getDisableOK() {
        return Bindings.or(
                Bindings.or(
                        Bindings.or(
                                Bindings.or(username.textProperty().isEmpty(), pass.textProperty().isEmpty()),
                                pass2.textProperty().isEmpty()),
                        email.textProperty().isEmpty()),
                createAccountService.runningProperty());
    }

    public void register() {
        if(validate()) {
            // restart cancels any run in progress before starting a new one; the email is trimmed,
            // and a blank full name is sent as null.
            createAccountService.set(username.getText(), pass.getText(), StringUtils.trim(email.getText()), slave, StringUtils.trimToNull(fullname.getText())).restart();
        }
    }

    /**
     * The checks run in order, and only the first failure's message is shown.
     */
    private boolean validate() {
        if(!pass.getText().equals(pass2.getText())) {
            error.setText(CommonStrings.getString("register.validate.pass"));
            return false;
        }

        if (!validateUsername(username.getText())) {
            error.setText(CommonStrings.getString("register.validate.username"));
            return false;
        }

        if(!TextUtils.validateEmail(email.getText())) {
            error.setText(CommonStrings.getString("register.validate.email"));
            return false;
        }
        return true;
    }

    /**
     * Accepts only Unicode letters and digits; an empty string passes because no character fails,
     * while "ann_1" fails on the underscore.
     */
    public static boolean validateUsername(String text) {
        for (int i = 0; i < text.length(); i++) {
            if(!Character.isLetterOrDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the terms-of-service page through URIUtils.
     */
    public void onOpenTermsOfService(ActionEvent actionEvent) {
        URIUtils.openURI("https://app-site.example/#terms");
    }

    public void onOpenPrivacyPolicy(ActionEvent actionEvent) {
        URIUtils.openURI("https://app-site.example/#privacy_policy");
    }
}
