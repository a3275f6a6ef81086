package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIText;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/**
 * Lets scripts read and change a rendered text input. The getter reads the control directly; the
 * setter is queued on the FX thread.
 */
public class UITextBridge implements JsUIText.IUITextBridge {
    private TextField textField;

    public UITextBridge(TextField textField) {
        this.textField = textField;
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String value) {
        // Applied later, so a getText call right after setText may still return the old text.
        Platform.runLater(() -> textField.setText(value));
    }
}
