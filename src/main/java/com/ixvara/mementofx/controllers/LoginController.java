/*
 * Drives the login screen: password login, interactive Google sign-in, silent Google re-login and
 * Google account sign-up. Every login path runs a LoginService in the background and, when its
 * value is non-null, hands the library result to the consumer given to init. A null value means
 * one of the caught errors happened; the error panel then shows the service message, because the
 * error label is bound to it. Four panels, googleSignUp, loginFields, loginProgress and
 * errorMessage, are switched by the show methods so that one is visible at a time. Remembered
 * state lives in the database's main string options: login, save_pass, pass (encrypted password or
 * the Google mark) and the Google refresh token. init must run before any login path, since it
 * supplies the consumer.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.CreateAccountService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.dialogs.GoogleSignInDialog;
import com.ixvara.mementofx.dialogs.ProxySettingsDialog;
import com.ixvara.mementofx.dialogs.ResetPasswordDialog;
import com.ixvara.mementofx.utils.CryptoUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.json.JSONException;

import static com.ixvara.memento.client.commands.MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK;
import static com.ixvara.mementofx.MementoApp.app;
import static com.ixvara.mementofx.client.MementoAPI.GET;
import static com.ixvara.resources.CommonStrings.getString;

public class LoginController extends AnchorPane {
    public VBox googleSignUp;
    public Label googleSignUpError;
    public TextField gsUsername;
    public Button googleSignUpButton;
    public Label appNameLabel;
    public ImageView appLogoImageView;

    /**
     * The task authenticates and then fetches the cloud libraries. For IO, JSON and request errors
     * it logs, sets the task message and returns null, so the service still ends as succeeded. Any
     * other exception fails the task, and no success handler runs.
     */
    public static class LoginService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {
        private String login;
        private String pass;

        public LoginService(String login, String pass) {
            this.login = login;
            this.pass = pass;
        }

        @Override
        protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
            return new Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>() {
                @Override
                protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                    try {
                        // Logs the login name and the server URL before the request.
                        log.info("Begin login as " + login + " on " + GET.getMementoServerUrl());
                        GET.auth(login, pass);
                        return GET.getCloudLibraries();
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Can't login: " + e.getMessage(), e);
                        updateMessage(getString("io_error"));
                    } catch (JSONException e)
                    {
                        log.log(Level.SEVERE, "Can't login: " + e.getMessage(), e);
                        updateMessage(getString("io_error"));
                    } catch (MementoAPI.MementoRequestException e) {
                        log.log(Level.SEVERE, "Can't login: " + e.getMessage(), e);
                        // Response codes map to messages: 503 gives auth_error and calls the
                        // onAuthError hook, 505 gives old_version_error and starts an update
                        // check, 530 gives auth_error_user_blocked. Any other code shows the raw
                        // text; for example code 404 with message "x" shows "Error 404 x".
                        if ( e.getResponseCode() == 503){
                            updateMessage(getString("auth_error"));
                            onAuthError();
                        }
                        else if ( e.getResponseCode() == 505){
                            updateMessage(getString("old_version_error"));
                            checkUpdate();
                        }
                        else if ( e.getResponseCode() == 530){
                            updateMessage(getString("auth_error_user_blocked"));
                        }
                        else{
                            updateMessage("Error " + e.getResponseCode() + " " + e.getErrorMessage());
                        }
                    }
                    return null;
                }
            };
        }

        /**
         * Called from call(), so it runs on the task's background thread.
         */
        protected void checkUpdate(){
            new CheckUpdateService().checkNow();
        }

        /**
         * Если надо авторизоваться через гугл аккаунт, но в процессе выяснилось, что аккаунт нужно зарегистрировать
         */
        protected void onAuthError(){
        }
    }

    private static final Logger log = Logger.getLogger(LoginController.class.getName());

    @FXML Label version;
    @FXML CheckBox remember;
    @FXML TextField userField;
    @FXML PasswordField passwordField;
    @FXML Button login;
    @FXML VBox loginFields;
    @FXML VBox loginProgress;
    @FXML VBox errorMessage;
    @FXML Label errorMessageLabel;

    /**
     * Set by init and called with the library result on every successful login path.
     */
    private Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLoginFinished;
    /**
     * Key passed to CryptoUtils both to store and to read back the remembered password; both sides
     * must use the same value.
     */
    private static final String SECRET = "AES_KEY_16_BYTES";

    /**
     * Fills the version label and the last login, then binds the sign-up controls. May start a
     * login at once from the stored options.
     */
    public void init(Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLoginFinished){
        this.onLoginFinished = onLoginFinished;

        version.setText(getString("version") + " " + app.getProperties().getProperty("version"));
        // Falls back to an empty field when no login has been stored.
        userField.setText(Database.DB.mainOptionsString().getOrDefault("login", ""));

        // The error label shows, and takes layout space, only while it has text; the sign-up
        // button stays disabled while the username is empty.
        googleSignUpError.visibleProperty().bind(googleSignUpError.textProperty().isNotEmpty());
        googleSignUpError.managedProperty().bind(googleSignUpError.visibleProperty());
        googleSignUpButton.disableProperty().bind(gsUsername.textProperty().isEmpty());

        // With save_pass "true" and a stored pass, the password is decrypted into the field and a
        // login starts at once. If save_pass is "true" but no pass is stored, nothing starts.
        // Otherwise a pass equal to the Google mark triggers a silent Google login.
        if (Database.DB.mainOptionsString().getOrDefault("save_pass", "false").equals(Boolean.toString(true))){
            remember.setSelected(true);
            if (Database.DB.mainOptionsString().containsKey("pass")) {
                String encryptPass = Database.DB.mainOptionsString().get("pass");
                passwordField.setText(decryptPass(encryptPass));
                processLogin(null);
            }
        }
        else if (GOOGLE_SIGN_IN_MARK.equals(Database.DB.mainOptionsString().get("pass"))){
            processSilentGoogleLogin();
        }
    }

    public void OnHideErrorMessage(ActionEvent event){
        showLoginFields();
    }

    /**
     * The event argument is unused, so other code calls this with null to log in with the current
     * field values.
     */
    public void processLogin(ActionEvent event){
        showLoginProgress();

        LoginService loginService = createLoginService(userField.getText().trim(), passwordField.getText());
        // Whatever the task sets with updateMessage shows up in the error panel.
        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(event1 -> {
            // A null value is how the task reports a caught error.
            if ( ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue() == null) {
                showErrorMessage();
            }
            else{
                // The login is always saved. The pass is stored encrypted only when remember is
                // checked and removed otherwise, and everything is committed together.
                Database.DB.mainOptionsString().put("login", userField.getText().trim());
                Database.DB.mainOptionsString().put("save_pass", Boolean.toString(remember.isSelected()));
                if (remember.isSelected()) {
                    Database.DB.mainOptionsString().put("pass", cryptPass());
                } else {
                    Database.DB.mainOptionsString().remove("pass");
                }
                Database.DB.commit();

                MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    /**
     * Factory used by processLogin and processSilentGoogleLogin; it can be overridden to supply a
     * different service.
     */
    protected LoginService createLoginService(String user, String text) {
        return new LoginService(user, text);
    }

    /**
     * Encrypts the password as currently typed in the field.
     */
    private String cryptPass() {
        return CryptoUtils.encryptAES(SECRET, passwordField.getText().toString());
    }

    private String decryptPass(String encryptPass) {
        return CryptoUtils.decryptAES(SECRET, encryptPass);
    }

    private void showLoginProgress(){
        googleSignUp.setVisible(false);
        loginFields.setVisible(false);
        loginProgress.setVisible(true);
        errorMessage.setVisible(false);
    }

    private void showLoginFields(){
        googleSignUp.setVisible(false);
        loginFields.setVisible(true);
        loginProgress.setVisible(false);
        errorMessage.setVisible(false);
    }

    private void showErrorMessage(){
        googleSignUp.setVisible(false);
        loginFields.setVisible(false);
        loginProgress.setVisible(false);
        errorMessage.setVisible(true);
    }

    private void showGoogleSignUp(){
        googleSignUp.setVisible(true);
        loginFields.setVisible(false);
        loginProgress.setVisible(false);
        errorMessage.setVisible(false);
    }

    public void openRememberPassword(ActionEvent actionEvent) {
        new ResetPasswordDialog()
                .showAndWait();
    }

    /**
     * The dialog result's key and value become the username and password, and a normal login
     * follows.
     */
    public void openCreateAccount(ActionEvent actionEvent) {
        new CreateAccountDialog()
                .showAndWait()
                .ifPresent(authPair -> {
                    userField.setText(authPair.getKey());
                    passwordField.setText(authPair.getValue());
                    processLogin(null);
                });
    }

    /**
     * Proxy settings are saved only when the dialog returns a value.
     */
    public void openSettings(ActionEvent actionEvent) {
        new ProxySettingsDialog()
                .showAndWait()
                .ifPresent(MementoClientSettings::save);
    }

    public void processGoogleLogin(ActionEvent actionEvent) throws GeneralSecurityException, IOException {
        Optional<GoogleSignInDialogController.GoogleSignInCredential> googleCredential = new GoogleSignInDialog().showAndWait();
        googleCredential.ifPresent(this::processGoogleLogin);
    }

    /**
     * Logs in with the stored login and the bare Google mark as password. On success no options
     * are rewritten.
     */
    private void processSilentGoogleLogin(){
        showLoginProgress();

        LoginService loginService = createLoginService(Database.DB.mainOptionsString().get("login"), GOOGLE_SIGN_IN_MARK);
        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(event1 -> {
            if ( ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue() == null) {
                showErrorMessage();
            }
            else{
                MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    private void processGoogleLogin(GoogleSignInDialogController.GoogleSignInCredential googleSignInCredential){
        showLoginProgress();

        // Set from onAuthError on the task's thread and read in the success handler on the FX
        // thread.
        AtomicBoolean needCreateAccount = new AtomicBoolean(false);
        // The password is the Google mark followed by the ID token, for example the mark plus
        // "abc" when the token is "abc".
        LoginService loginService = new LoginService(googleSignInCredential.getUserInfo().getEmail(), GOOGLE_SIGN_IN_MARK + googleSignInCredential.getIdToken()) {
            @Override
            protected void onAuthError() {
                needCreateAccount.set(true);
            }
        };

        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(event1 -> {
            if ( ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue() == null) {
                if (needCreateAccount.get()){
                    showGoogleSignUp();
                    String email = googleSignInCredential.getUserInfo().getEmail();
                    gsUsername.setUserData(googleSignInCredential);
                    gsUsername.setText(email.subSequence(0, email.indexOf("@")).toString());
                }
                else{
                    showErrorMessage();
                }
            }
            else{
                saveGoogleCredentials(googleSignInCredential);
                MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)event1.getSource()).getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    /**
     * Stores save_pass "false" with the Google mark as pass, so the next init takes the silent
     * Google branch.
     */
    private void saveGoogleCredentials(GoogleSignInDialogController.GoogleSignInCredential googleSignInCredential) {
        Database.DB.mainOptionsString().put("login", googleSignInCredential.getUserInfo().getEmail());
        Database.DB.mainOptionsString().put("pass", GOOGLE_SIGN_IN_MARK);
        Database.DB.mainOptionsString().put("save_pass", Boolean.toString(false));
        Database.DB.mainOptionsString().put("google_sign_in_refresh_token", googleSignInCredential.getRefreshToken());
        Database.DB.commit();
    }

    /**
     * Validates the chosen username, then creates the account with the credential stored by
     * processGoogleLogin. On success it logs in silently as the new account.
     */
    public void processGoogleSignUp(ActionEvent actionEvent) {
        // Clears any earlier error, which also hides the label through its binding.
        googleSignUpError.setText(null);

        if (!CreateAccountDialogController.validateUsername(gsUsername.getText())){
            googleSignUpError.setText(getString("register.validate.username"));
            return;
        }

        GoogleSignInDialogController.GoogleSignInCredential credential = (GoogleSignInDialogController.GoogleSignInCredential) gsUsername.getUserData();

        showLoginProgress();

        CreateAccountService createAccountService = new CreateAccountService();
        // The account password is the Google mark followed by the ID token, the same form the
        // Google login uses.
        createAccountService.set(gsUsername.getText(), GOOGLE_SIGN_IN_MARK + credential.getIdToken(), credential.getUserInfo().getEmail(), false, credential.getUserInfo().getName());
        createAccountService.start();
        // On failure the sign-up panel returns with an error. A request error message becomes a
        // resource key, e.g. "taken" looks up "register.fail.taken"; other exceptions show their
        // localized message.
        createAccountService.setOnFailed(event -> {
            showGoogleSignUp();
            Throwable exception = createAccountService.getException();
            if (exception instanceof MementoAPI.MementoRequestException) {
                String errorMsg = ((MementoAPI.MementoRequestException) exception).getErrorMessage();
                googleSignUpError.setText(CommonStrings.getString("register.fail." + errorMsg));
            } else {
                googleSignUpError.setText(exception.getLocalizedMessage());
            }
        });
        // Credentials are saved before the silent login, because that login reads the stored login
        // name.
        createAccountService.setOnSucceeded(event -> {
            app.gaEventHit("feature", "register", "google");
            saveGoogleCredentials(credential);
            processSilentGoogleLogin();
        });

    }
}
