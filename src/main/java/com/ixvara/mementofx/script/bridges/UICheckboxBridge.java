/*
 * Lets script code read and change a rendered CheckBox. Reads go straight to the control. Writes
 * are queued on the FX thread with Platform.runLater, so they take effect later, and a changed
 * check state fires the change listener that was set up at render time.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUICheckbox;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

public class UICheckboxBridge implements JsUICheckbox.IUICheckboxBridge {
    private CheckBox checkBox;

    public UICheckboxBridge(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isSelected();
    }

    @Override
    public void setChecked(boolean value) {
        Platform.runLater(() -> checkBox.setSelected(value));
    }

    @Override
    public String getText() {
        return checkBox.getText();
    }

    @Override
    public void setText(String value) {
        Platform.runLater(() -> checkBox.setText(value));
    }
}
