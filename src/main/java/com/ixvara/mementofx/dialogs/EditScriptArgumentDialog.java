/*
 * Edits a script argument, held as a FieldTemplate, in an application-modal dialog. The argument
 * and the caller's PropertySheet customizer are both handed to the FXML controller. OK returns the
 * controller's argument, and any other button returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditScriptArgumentDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.controlsfx.control.PropertySheet;

public class EditScriptArgumentDialog extends DialogFXMLBase<FieldTemplate,EditScriptArgumentDialogController> {

    public EditScriptArgumentDialog(FieldTemplate argument, Consumer<PropertySheet> customizer) {
        super("/views/edit_script_argument_dialog.fxml");

        // Application modality blocks input to all other windows of the app until this dialog
        // closes.
        initModality(Modality.APPLICATION_MODAL);

        // This must follow super(), which is where the controller is created.
        getController().init(argument, customizer);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> (param == ButtonType.OK) ? getController().getArgument() : null);
    }

}
