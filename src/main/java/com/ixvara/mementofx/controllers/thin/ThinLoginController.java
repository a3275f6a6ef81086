/*
 * Login controller variant that changes the login view's name and logo and the window title. It
 * logs in through a service whose checkUpdate does nothing.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.mementofx.controllers.IControllerStageCustomizer;
import com.ixvara.mementofx.controllers.LoginController;

import java.util.function.Consumer;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ThinLoginController extends LoginController implements IControllerStageCustomizer{
    @Override
    public void init(Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLoginFinished) {
        // The base init runs first, so the label and logo set afterwards are the ones shown.
        super.init(onLoginFinished);

        appNameLabel.setText("FieldControl");
        appLogoImageView.setImage(new Image("/images/customizations/fieldcontrol/ic_launcher.png"));
    }

    @Override
    protected LoginService createLoginService(String login, String pass) {
        // This anonymous subclass keeps all of LoginService except checkUpdate, which it turns
        // into a no-op.
        return new LoginService(login, pass) {
            @Override
            protected void checkUpdate() {
                //nope
            }
        };
    }

    @Override
    public void customizeStage(Stage stage) {
        stage.setTitle("FieldControl login");
    }
}
