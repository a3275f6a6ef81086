/*
 * A row that edits one embedded object inside a parent pane of such rows. The FXML layout wraps
 * the object's field nodes and adds delete, move-up and move-down buttons that change this row's
 * place among the parent's children. The row must already be a child of the parent for the moves
 * to work. The fields' EntryLayoutBuilder is kept as user data on the fields container, so
 * getPropertiesLayoutBuilder can recover it from a node.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class EmbeddedObjectEditView {
    @FXML
    VBox listCell;
    @FXML
    AnchorPane fieldsContainer;
    @FXML
    Button upItemButton;
    @FXML
    Button downItemButton;
    @FXML
    Button deleteItemButton;

    public EmbeddedObjectEditView(EmbeddedObjectFieldController.EmbeddedObject object, Pane parent, Pane fieldsNodes) {
        new FXMLLoaderHelper<>("/views/embedded_object_edit_view.fxml", this);

        fieldsContainer.getChildren().add(fieldsNodes);
        // A size of -1 means the computed size, so the fields pane sizes to its content, and its
        // unbounded max height lets it grow.
        fieldsNodes.setPrefSize(-1,-1);
        fieldsNodes.setMaxHeight(Double.POSITIVE_INFINITY);
        initButtons(parent);
    }

    public static EntryLayoutBuilder getPropertiesLayoutBuilder(Node node){
        // lookup searches the node and its descendants by id; if nothing matches, the method
        // returns null, and otherwise the container's user data is cast to EntryLayoutBuilder.
        Node fieldsContainer = node.lookup("#fieldsContainer");
        return fieldsContainer != null ? (EntryLayoutBuilder) fieldsContainer.getUserData() : null;
    }

    public EmbeddedObjectEditView setPropertiesLayoutBuilder(EntryLayoutBuilder builder){
        fieldsContainer.setUserData(builder);
        return this;
    }

    public VBox getListCell() {
        return listCell;
    }

    public void initButtons(Pane parent) {
        deleteItemButton.setOnAction(actionEvent -> {
            parent.getChildren().remove(listCell);
        });
        upItemButton.setOnAction(actionEvent -> {
            moveItem(parent, -1);
        });
        downItemButton.setOnAction(actionEvent -> {
            moveItem(parent, 1);
        });

        // The binding is recomputed on every change to the parent's children; up is hidden on the
        // first row.
        upItemButton.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
           return parent.getChildren().indexOf(listCell) > 0;
        }, parent.getChildren()));

        downItemButton.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            // Down is hidden on the last row; for example, with 3 rows, index 2 gives 2 < 2, which
            // is false.
            return parent.getChildren().indexOf(listCell) < parent.getChildren().size() - 1;
        }, parent.getChildren()));

        upItemButton.managedProperty().bind(upItemButton.visibleProperty());
        downItemButton.managedProperty().bind(downItemButton.visibleProperty());
    }

    private void moveItem(Pane parent, int delta) {
        // The row is removed and then reinserted at index plus delta. Because the buttons are
        // hidden at the ends, the target stays in range: with 3 rows, index 1 and delta +1
        // reinsert at 2, which is the end of the shortened list.
        int index = parent.getChildren().indexOf(listCell);
        parent.getChildren().remove(index);
        parent.getChildren().add(index + delta, listCell);
    }
}
