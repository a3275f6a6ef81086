/*
 * Asks for an image URL through an FXML-backed controller and returns the resulting File. OK
 * starts the controller's search instead of closing the dialog. The dialog closes only when the
 * controller hands back a file through the callback given to init.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.InsertImageByURLDialogController;
import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class InsertImageByURLDialog extends DialogFXMLBase<File, InsertImageByURLDialogController> {

    public InsertImageByURLDialog() {
        super("/views/insert_image_by_url.fxml");

        setTitle(CommonStrings.getString("image.insert.hint.url"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the action keeps the dialog open while the search runs.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            getController().search();
            ae.consume();
        });

        okButton.disableProperty().bind(getController().getDisableOK());
        getController().init(file -> {
            this.setResult(file);
            close();
        });

        // Cancel yields null. The found file is set directly with setResult, not through this
        // converter.
        setResultConverter(param -> null);
    }
}
