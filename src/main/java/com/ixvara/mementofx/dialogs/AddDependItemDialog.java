/*
 * Builds one field dependency option for a field template in an FXML dialog. The controller
 * receives the edited template and the templates it can depend on. The controller's disable
 * binding gates OK, and OK returns the controller's dependency item.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AddDependItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;

import javafx.scene.control.ButtonType;

public class AddDependItemDialog extends DialogFXMLBase<FieldDependOptions.FieldDependOptionItem, AddDependItemDialogController> {

    public AddDependItemDialog(FieldTemplate template, Collection<FieldTemplate> templates) {
        super("/views/add_depend_item_dialog.fxml");

        setTitle(CommonStrings.getString("depends.add"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Only OK produces a dependency item; any other close yields null and an empty Optional.
        setResultConverter(param -> param == ButtonType.OK ? this.getController().getDependItem() : null);

        // OK stays disabled while the controller's binding reports the input as incomplete or
        // invalid.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableBinding());

        this.getController().init(template, templates);
    }
}
