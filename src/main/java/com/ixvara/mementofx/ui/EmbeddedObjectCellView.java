/*
 * Loads the embedded-object list-cell layout from FXML into these fields and fills it with the
 * object's title and description.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class EmbeddedObjectCellView {
    @FXML
    HBox listCell;
    @FXML
    Label name;
    @FXML
    Label hint;

    public EmbeddedObjectCellView(EmbeddedObjectFieldController.EmbeddedObject object) {
        new FXMLLoaderHelper<>("/views/embedded_object_list_cell.fxml", this);
        name.setText(object.getTitle());
        hint.setText(object.getDescription());
        // The hint is hidden and takes no space while its text is empty; the binding also tracks
        // later text changes.
        hint.visibleProperty().bind(hint.textProperty().isNotEmpty());
        hint.managedProperty().bind(hint.visibleProperty());
    }

    public HBox getListCell() {
        return listCell;
    }
}
