/*
 * Asks for a library password and has the controller check it against the given target hash. OK
 * closes the dialog only when the check passes, and then returns the entered password. Cancel
 * returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EnterLibraryPassDialogController;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class EnterLibraryPassDialog extends DialogFXMLBase<String, EnterLibraryPassDialogController> {

    public EnterLibraryPassDialog(String targetHash) {
        super("/views/enter_library_pass_dialog.fxml");

        getController().setTargetHash(targetHash);

        // setAll replaces any buttons the pane already had, leaving just Cancel and OK.
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, ae -> {
            // Consuming the action on a failed check keeps the dialog open so the user can try
            // again.
            if (!getController().checkPass()) {
                ae.consume();
            }
        });

        setResultConverter(param -> (param == ButtonType.OK) ? getController().getPass() : null);
    }

}
