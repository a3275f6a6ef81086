/*
 * Edits free text in a resizable text area prefilled with the given value. It returns the text on
 * OK, and null on Cancel or when the window is closed.
 */
package com.ixvara.mementofx.dialogs;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public class TextAreaDialog extends DialogFXMLBase<String, TextAreaDialog.TextAreaDialogController> {

    /**
     * Root node type whose textArea field is injected from the view.
     */
    public static class TextAreaDialogController extends BorderPane {
        @FXML
        TextArea textArea;
    }

    public TextAreaDialog(String defaultValue) {
        super("/views/textarea_dialog.fxml");
        setResizable(true);
        // setAll replaces any button types already on the pane.
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getController().textArea.setText(defaultValue);
        getController().textArea.requestFocus();
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().textArea.getText() : null);
    }
}
