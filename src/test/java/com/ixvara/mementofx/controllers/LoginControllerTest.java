/*
 * Tests how the login form remembers a password and how Google sign-up works. loadLogin builds the
 * form from FXML with a controller factory whose login service records each password and ends with
 * an empty libraries result, without contacting the server. login initialises a controller on the
 * FX thread, runs the given actions and waits up to ten seconds for the result callback. The first
 * test follows the stored main options across three form loads. The second uses the real form
 * against a local cloud server and calls the private Google login method by reflection.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3.GetMyLibrariesResult;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.GoogleSignInDialogController.GoogleSignInCredential;
import com.ixvara.mementofx.controllers.GoogleSignInDialogController.UserInfo;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.stubs.cloud.CloudServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.memento.client.commands.MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginControllerTest {
    /** Passwords the login form signed in with; the server stays out of it. */
    private final List<String> signedInWith = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * The login form as the app loads it, with a login that always succeeds.
     */
    private LoginController loadLogin() throws IOException {
        FXMLLoader loader = new FXMLLoader(MementoApp.class.getResource("/views/login.fxml"), UIUtils.getStringResourceBundle());
        // The factory ignores the requested type and always returns this subclass, so every
        // controller built by this loader records its password.
        loader.setControllerFactory(type -> new LoginController() {
            @Override
            protected LoginService createLoginService(String user, String pass) {
                signedInWith.add(pass);
                return new LoginService(user, pass) {
                    @Override
                    protected Task<GetMyLibrariesResult> createTask() {
                        // The task returns an empty libraries result at once, so each login
                        // through this form succeeds.
                        return new Task<>() {
                            @Override
                            protected GetMyLibrariesResult call() {
                                return new GetMyLibrariesResult();
                            }
                        };
                    }
                };
            }
        });
        loader.load();
        return loader.getController();
    }

    private void login(LoginController controller, Runnable beforeLogin) throws Throwable {
        // The latch is counted down once, when the result callback passed to init fires; if ten
        // seconds pass first, await returns false and the assertion fails.
        CountDownLatch finished = new CountDownLatch(1);
        MementoTestSupport.onFx(() -> {
            controller.init(result -> finished.countDown());
            // The actions run in the same FX task right after init, so any field values they set
            // are in place before the login they trigger.
            beforeLogin.run();
        });
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    void rememberedPasswordIsKeptEncryptedAndFillsTheNextLogin() throws Throwable {
        // The assertions read this same map after each login, so the form's saving and clearing of
        // the password is seen through it.
        Map<String, String> options = Database.DB.mainOptionsString();
        options.put("save_pass", "false");
        options.remove("pass");
        LoginController first = loadLogin();
        login(first, () -> {
            first.userField.setText("ann");
            first.passwordField.setText("s3cret");
            first.remember.setSelected(true);
            first.processLogin(null);
        });
        // After a login with remember ticked, a password value is stored, and it is not kept as
        // the typed text.
        assertTrue(options.containsKey("pass"));
        assertNotEquals("s3cret", options.get("pass"));

        // The next start fills the password in and signs in by itself.
        LoginController next = loadLogin();
        // No actions are given, so the latch can only count down if the form signs in by itself
        // with the remembered password. That second login is why the recorded list holds the
        // password twice.
        login(next, () -> {});
        assertEquals("s3cret", next.passwordField.getText());
        assertEquals(List.of("s3cret", "s3cret"), signedInWith);

        // Signing in without "remember" drops it.
        options.put("save_pass", "false");
        LoginController forgetting = loadLogin();
        // This login runs with remember left unticked, which must remove the stored password.
        login(forgetting, () -> forgetting.processLogin(null));
        assertFalse(options.containsKey("pass"));
    }

    /**
     * Google sign-in through the sign-in stand-in's credential and the cloud stand-in: an unknown
     * email asks for a user name and registers, and the next start signs in by itself.
     */
    @Test
    void googleSignUpSignsInAndTheNextStartSignsInByItself() throws Throwable {
        CloudServer server = MementoTestSupport.startCloud();
        try {
            // Start with nothing remembered, so the first sign-in has to go through the Google
            // path.
            Database.DB.mainOptionsString().put("save_pass", "false");
            Database.DB.mainOptionsString().remove("pass");
            LoginController controller = loadSignInScreen();
            Method processGoogleLogin = LoginController.class.getDeclaredMethod("processGoogleLogin", GoogleSignInCredential.class);
            processGoogleLogin.setAccessible(true);
            String token = "stand-in:carol@example.com";
            login(controller, () -> {
                try {
                    processGoogleLogin.invoke(controller, new GoogleSignInCredential(new UserInfo("carol@example.com", "Carol C"), token, token));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                // When the form fills the user-name field, which is the sign-up step for an email
                // the server does not know, the listener submits sign-up the way the user would.
                // It is added in the same FX task, before any reply can set the name.
                controller.gsUsername.textProperty().addListener((o, old, name) -> controller.processGoogleSignUp(null));
            });
            // The name that sign-up registered on the server is now the signed-in user.
            assertEquals("carol", MementoAPI.GET.getUserName());

            // After logging out, a fresh form given no actions must sign in by itself, this time
            // with the Google mark stored in place of a password.
            MementoAPI.GET.logout();
            login(loadSignInScreen(), () -> {});
            assertEquals("carol", MementoAPI.GET.getUserName());
            assertEquals(GOOGLE_SIGN_IN_MARK, MementoAPI.GET.getUserPass());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            server.stop();
        }
    }

    /**
     * Unlike loadLogin, this uses the form's own controller and login service, so sign-in really
     * reaches the cloud server.
     */
    private static LoginController loadSignInScreen() throws IOException {
        FXMLLoader loader = new FXMLLoader(MementoApp.class.getResource("/views/login.fxml"), UIUtils.getStringResourceBundle());
        loader.load();
        return loader.getController();
    }
}
