/*
 * Edits one aggregation item over the given field templates in an FXML dialog. The controller gets
 * the templates, the item to edit and the dialog pane. OK is disabled while the controller's
 * disable-save property is true, and confirming returns the controller's item.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.controllers.AggrItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;

import javafx.scene.control.ButtonType;

public class AggrItemDialog extends DialogFXMLBase<AggrBuilder.FieldAggrItem, AggrItemDialogController> {

    public AggrItemDialog(List<FieldTemplate> templates, AggrBuilder.FieldAggrItem item) {
        super("/views/aggr_item_dialog.fxml");

        // The controller gets the dialog pane as well as the templates and item.
        getController().init(templates, item, getDialogPane());
        UIUtils.setDialogIcon(this, "/images/toolbar/Sigma-16.png");


        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().disableSaveProperty());

        // Cancel gives null, so callers see an empty Optional.
        setResultConverter(param -> param == ButtonType.OK ? getController().getAggrItem() : null);
    }
}
