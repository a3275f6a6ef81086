/*
 * Edits a library filter against a map of field templates, both handed to the controller loaded
 * from FXML. OK returns the controller's result filter. Any other button or closing the window
 * returns null, so null means no change was confirmed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.FilterDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

public class FilterDialog extends DialogFXMLBase<LibraryFilter, FilterDialogController> {

    public FilterDialog(LibraryFilter filter, Map<String, FieldTemplate> fields) {
        super("/views/library_filter_dialog.fxml");

        UIUtils.setDialogIcon(this, "/images/toolbar/filled-filter-16.png");
        // This must come after super(), the only place the controller is created.
        getController().setFilter(filter, fields);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setTitle(CommonStrings.getString("filter"));

        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getResult() : null);
    }

}
