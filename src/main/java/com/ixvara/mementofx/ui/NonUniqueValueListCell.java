/*
 * List cell for a field value that several entries share. It loads an FXML row showing the field
 * title with the value and a pluralized count of entries.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class NonUniqueValueListCell extends ListCell<LoadEntriesService.NonUniqueField>{
    @Override
    protected void updateItem(LoadEntriesService.NonUniqueField item, boolean empty) {
        super.updateItem(item, empty);

        // A new FXML view is loaded on every non-null update; a null item clears the graphic and
        // context menu.
        if (item != null) {
            NonUniqueValueListCellView cellView = new NonUniqueValueListCellView(item);
            setGraphic(cellView.listCell);
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    public static class NonUniqueValueListCellView {
        @FXML
        HBox listCell;
        @FXML
        Label value;
        @FXML
        Label entries;

        NonUniqueValueListCellView(LoadEntriesService.NonUniqueField nonUniqueField) {
            new FXMLLoaderHelper<>("/views/non_unique_value_list_cell.fxml", this);
            // For a field titled "Code" with value "X" and count 3, the labels show "Code: X" and
            // the "entries.count" plural for 3.
            value.setText(nonUniqueField.getField().getTitle() + ": " + nonUniqueField.getValue());
            entries.setText(TextUtils.plural("entries.count", nonUniqueField.getCount()));
        }
    }
}
