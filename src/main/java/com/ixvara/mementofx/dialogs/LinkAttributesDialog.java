/*
 * Edits link attributes for a library, starting from the given attribute fields. OK returns the
 * controller's attributes and Cancel returns null. OK is disabled whenever the controller's
 * save-disabled binding is true.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LinkAttributesDialogController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;

public class LinkAttributesDialog extends DialogFXMLBase<Collection<EntryField>, LinkAttributesDialogController> {

    public LinkAttributesDialog(LocalLibrary library, List<EntryField> attrFields) {
        super("/views/link_attributes_dialog.fxml");

        getController().init(library, attrFields);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(param -> param == ButtonType.OK ? getController().getAttributes() : null);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().createSaveButtonDisabled());
    }
}
