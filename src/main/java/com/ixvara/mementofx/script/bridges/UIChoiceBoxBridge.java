/*
 * Exposes a rendered ComboBox's selected index to scripts. Reads return the current index
 * directly, or -1 when nothing is selected. Writes are queued on the FX thread and then fire the
 * render-time change listener.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

public class UIChoiceBoxBridge implements JsUIChoiceBox.IUIChoiceBoxBridge {

    private final ComboBox<String> choiceBox;

    public UIChoiceBoxBridge(ComboBox<String> choiceBox) {
        this.choiceBox = choiceBox;
    }

    @Override
    public int getSelected() {
        return choiceBox.getSelectionModel().getSelectedIndex();
    }

    @Override
    public void setSelected(int value) {
        Platform.runLater(() -> choiceBox.getSelectionModel().select(value));
    }
}
