/*
 * Shows a JavaScript library picker seeded with the given selection. It returns the controller's
 * selected list on OK, and null on Cancel or when the window is closed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectJSLibrariesController;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

public class SelectJSLibrariesDialog extends DialogFXMLBase<List<String>, SelectJSLibrariesController> {

    public SelectJSLibrariesDialog(List<String> selected) {
        super("/views/select_js_libraries_dialog.fxml");
        setTitle(CommonStrings.getString("trigger.js_libraries"));
        getController().init(selected);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> param == ButtonType.OK ? getController().getSelectedLibraries() : null);
    }

}
