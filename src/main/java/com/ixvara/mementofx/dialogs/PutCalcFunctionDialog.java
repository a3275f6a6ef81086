/*
 * Lets the user pick a calculation function from the controller's tree and returns its title on
 * OK, or null otherwise. OK stays disabled until the controller reports a selection.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PutCalcFunctionDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;

public class PutCalcFunctionDialog extends DialogFXMLBase<String, PutCalcFunctionDialogController> {

    public PutCalcFunctionDialog() {
        super("/views/put_calc_function_dialog.fxml");
        setTitle(CommonStrings.getString("functions"));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(param -> param == ButtonType.OK ? getController().getSelectedFunctionTitle() : null);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.not(getController().isSelectedFunction()));

        getController().functionsTree.setOnMouseClicked(event -> {
            // A double-click on a selected node sets the result to the function's toString(), not
            // to getSelectedFunctionTitle(), and closes without going through the result
            // converter.
            if(event.getClickCount() == 2 && getController().getSelectedFunction() != null) {
                setResult(getController().getSelectedFunction().toString());
                close();
            }
        });
    }
}
