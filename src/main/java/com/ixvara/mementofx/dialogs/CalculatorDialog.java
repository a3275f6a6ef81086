/*
 * Shows a calculator dialog whose display starts from the given text, or "0" when that text is
 * null or empty. Every key press in the dialog's scene is forwarded to the controller. OK returns
 * the controller's result number.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.CalculatorDialogController;
import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

public class CalculatorDialog extends DialogFXMLBase<Number, CalculatorDialogController> {
    public CalculatorDialog(String title, String text) {
        super("/views/calculator.fxml");

        UIUtils.setDialogIcon(this, "/images/toolbar/icons8-calculator-16.png");

        setTitle(title);

        getController().setValue(StringUtils.isEmpty(text) ? "0" : text);

        // An event filter on the scene passes each key press to the controller before the focused
        // control handles it, so typing works wherever focus is.
        getDialogPane().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> getController().onKeyPressed(event.getCode()));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // Cancel yields null, so callers see an empty Optional.
        setResultConverter(param -> param == ButtonType.OK ? getController().getResultNumber() : null);
    }
}
