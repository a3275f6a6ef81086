/*
 * Shows an FXML-based dialog for managing access tokens, with a left-aligned button that asks the
 * controller to generate a token and a Close button. The generate button's click is handled inside
 * the dialog, so the dialog stays open. The button is also locked while the controller's
 * generation service is running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AccessTokensController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class AccessTokensDialog extends DialogFXMLBase<ButtonType, AccessTokensController> {

    public AccessTokensDialog() {
        super("/views/access_tokens.fxml");


        setTitle(CommonStrings.getString("tokens"));

        UIUtils.setDialogIcon(this, "/images/toolbar/key-30.png");


        // Giving the button LEFT placement puts it apart from Close on the opposite side of the
        // button bar.
        ButtonType generateTokenButton = new ButtonType(CommonStrings.getString("tokens.generate"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(generateTokenButton, ButtonType.CLOSE);

        Node generateTokenButtonNode = getDialogPane().lookupButton(generateTokenButton);
        // Consuming the ACTION event in a filter stops the dialog pane's default close handling,
        // so clicking generate runs the controller and keeps the dialog open.
        generateTokenButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().generateToken();
            event.consume();
        });

        // Binding to the service's running state disables the button until the current generation
        // finishes, so a second request can't start while one is in progress.
        generateTokenButtonNode.disableProperty().bind(getController().getGenerateTokenService().runningProperty());
    }
}
