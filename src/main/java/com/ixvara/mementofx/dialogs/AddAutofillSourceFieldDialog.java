/*
 * Lets the user add one autofill rule for a source. The controller is set up with the source,
 * rules, field templates and the direct-key-input flag, and it produces a Pair result. The
 * controller's disable binding keeps OK locked until the controller allows saving.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.controllers.AddAutofillSourceFieldDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialog extends DialogFXMLBase<Pair<String, Integer>, AddAutofillSourceFieldDialogController> {

    public AddAutofillSourceFieldDialog(DesktopAutoFillSourceBase source, AutofillRules rules, List<FieldTemplate> templates, boolean directKeyInput) {
        super("/views/add_autofill_source_field_dialog.fxml");

        getController().init(source, rules, templates, directKeyInput);

        setTitle(CommonStrings.getString("autofill.add_rule"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Only OK yields the controller's result; other buttons give null and an empty Optional
        // from showAndWait.
        setResultConverter(param -> param == ButtonType.OK ? getController().getResult() : null);

        // OK follows the controller's disable binding, so the dialog can't be confirmed while that
        // binding is true.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableBinding());
    }
}
