/*
 * Runs a Google sign-in inside a resizable dialog that offers only Cancel. The controller reports
 * a credential through a callback, which sets it as the result and closes the dialog. The
 * converter maps every button to null, so Cancel gives no credential.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.GoogleSignInDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class GoogleSignInDialog extends DialogFXMLBase<GoogleSignInDialogController.GoogleSignInCredential, GoogleSignInDialogController> {

    public GoogleSignInDialog() {
        super("/views/google_sign_in_dialog.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/google-16.png");
        setTitle(CommonStrings.getString("google_sign_in"));
        setResizable(true);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);

        getController().init(credential -> {
            setResult(credential);
            close();
        });

        setResultConverter((param) -> null);

    }

}
