/*
 * Passes the given paint options to the paint view's controller. The dialog returns the
 * controller's WritableImage on OK and null on Cancel.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PaintDialogController;
import com.ixvara.mementofx.fields.PaintFieldController;

import javafx.scene.control.ButtonType;
import javafx.scene.image.WritableImage;

public class PaintDialog extends DialogFXMLBase<WritableImage, PaintDialogController> {

    private PaintFieldController.PaintOptions paintOptions;

    public PaintDialog(PaintFieldController.PaintOptions paintOptions) {
        super("/views/paint_dialog.fxml");

        getController().setPaintOptions(paintOptions);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(dialogButton ->
                dialogButton == ButtonType.OK ? getController().getImage() : null);
    }
}
