/*
 * Shows and edits an ordered list of shortcut items. initialize wires the move buttons and
 * disables delete while nothing is selected. init then fills the list from a copy of the given
 * items, installs the cell renderer and opens editing on double click. Adding and editing both go
 * through EditShortcutDialog, and the list changes only when the dialog returns a result. The
 * edited list is read back from shortcutsList.getItems(), not from the list passed to init.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.dialogs.EditShortcutDialog;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class EditShortcutsListController extends VBox implements Initializable {
    public Button upItemButton;
    public Button downItemButton;
    public ListView<ShortcutsWidgetBuilder.ShortcutsWidgetItem> shortcutsList;
    public Button deleteItemButton;

    /**
     * Set in init; used by cells for hints and passed on to each dialog.
     */
    private String libraryUUID;

    /**
     * Renders an item as its type title, with an optional right-aligned hint.
     */
    private class ShortcutListItem extends ListCell<ShortcutsWidgetBuilder.ShortcutsWidgetItem> {

        @Override
        protected void updateItem(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused by the ListView, so an empty cell must drop the content it showed
            // for an earlier item.
            if (isEmpty()){
                setContextMenu(null);
                setText(null);
                setGraphic(null);
            }
            else{
                // A new HBox is built on every update, so no old hint label is left behind.
                HBox node = new HBox(5, new Label(item.getType().getTitle()));
                String hint = item.getHint(libraryUUID);
                if (hint !=null) {
                    // right-align the hint by a growing spacer
                    Label hintLabel = new Label(hint);
                    Region region = new Region();
                    HBox.setHgrow(region, Priority.ALWAYS);
                    node.getChildren().add(region);
                    node.getChildren().add(hintLabel);
                }
                setGraphic(node);
            }
        }
    }

    /**
     * New shortcuts start as OPEN_LIBRARY; cancelling the dialog adds nothing.
     */
    public void onAddItem(ActionEvent actionEvent) {
        ShortcutsWidgetBuilder.ShortcutsWidgetItem item = new ShortcutsWidgetBuilder.ShortcutsWidgetItem();
        item.type = WidgetActionType.OPEN_LIBRARY;
        new EditShortcutDialog(item, libraryUUID).showAndWait().ifPresent(i -> {
            shortcutsList.getItems().add(i);
        });
    }

    public void onDeleteItemButton(ActionEvent actionEvent) {
        // The button is disabled while nothing is selected (see initialize), so a selection
        // normally exists here.
        shortcutsList.getItems().remove(shortcutsList.getSelectionModel().getSelectedItem());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, shortcutsList);
        deleteItemButton.disableProperty().bind(Bindings.isNull(shortcutsList.getSelectionModel().selectedItemProperty()));
    }

    public void init(String libraryUUID, List<ShortcutsWidgetBuilder.ShortcutsWidgetItem> items) {
        this.libraryUUID = libraryUUID;
        // observableArrayList copies the items, so the caller's list stays unchanged.
        shortcutsList.setItems(FXCollections.observableArrayList(items));
        shortcutsList.setCellFactory(param -> new ShortcutListItem());

        // A double click opens the editor only when a row is selected.
        shortcutsList.setOnMouseClicked(event -> {
            if (event.getClickCount()==2 && shortcutsList.getSelectionModel().getSelectedItem()!=null){
                onEditItem(shortcutsList.getSelectionModel().getSelectedItem());
            }
        });
    }

    private void onEditItem(ShortcutsWidgetBuilder.ShortcutsWidgetItem selectedItem) {
        // edit a copy so that cancelling the dialog leaves the item untouched
        new EditShortcutDialog(ClassUtils.deepCopy(selectedItem), libraryUUID).showAndWait().ifPresent(i -> {
            // indexOf uses equals, so the first element equal to the original item is replaced by
            // the edited copy.
            shortcutsList.getItems().set(shortcutsList.getItems().indexOf(selectedItem), i);
        });
    }
}
