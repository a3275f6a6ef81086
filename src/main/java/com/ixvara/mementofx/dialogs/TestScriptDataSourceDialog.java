/*
 * Opens a resizable window to test an autofill script for the given rules and library, with only a
 * Close button. When the dialog hides, whatever closes it, the controller's log handler is
 * removed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.controllers.TestScriptDataSourceDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class TestScriptDataSourceDialog extends DialogFXMLBase<Void, TestScriptDataSourceDialogController> {

    public TestScriptDataSourceDialog(AutofillRules rules, String libUUID) {
        super("/views/test_script_data_source_dialog.fxml");
        setTitle(CommonStrings.getString("autofill.script.test"));
        setResizable(true);
        getController().init(rules, libUUID);

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        setOnHidden(event -> getController().removeLogHandler());
    }
}
