package com.ixvara.mementofx.controllers;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * STAND-IN for Google sign-in. No OAuth is done and no Google service is contacted. The user types
 * the email and name of the Google account, and the credential carries a plain token made from the
 * email ("stand-in:" followed by the email), not a token issued by Google. Only a server stand-in
 * that knows this form accepts it; the real cloud server refuses it.
 */
public class GoogleSignInDialogController extends VBox {

    public TextField emailField;
    public TextField nameField;
    public Button signInButton;

    private Consumer<GoogleSignInCredential> onSignIn;

    public void init(Consumer<GoogleSignInCredential> onSignIn) {
        this.onSignIn = onSignIn;
        // The login flow takes the user name from the part of the email before "@".
        signInButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !emailField.getText().contains("@"), emailField.textProperty()));
    }

    public void onSignIn(ActionEvent actionEvent) {
        // Spaces typed around the email are dropped before it goes into the credential.
        String email = emailField.getText().trim();
        String token = "stand-in:" + email;
        // A blank name field gives an empty name, not null.
        onSignIn.accept(new GoogleSignInCredential(new UserInfo(email, nameField.getText().trim()), token, token));
    }

    public static class GoogleSignInCredential {
        private final UserInfo userInfo;
        private final String idToken;
        private final String refreshToken;

        public GoogleSignInCredential(UserInfo userInfo, String idToken, String refreshToken) {
            this.userInfo = userInfo;
            this.idToken = idToken;
            this.refreshToken = refreshToken;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public String getIdToken() {
            return idToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

    public static class UserInfo {
        private final String email;
        private final String name;

        public UserInfo(String email, String name) {
            this.email = email;
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }
}
