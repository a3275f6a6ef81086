/*
 * Lets the user choose a group for moving a library, with the groups shown as a tree under one
 * root item. Double-clicking a group or pressing OK ends the dialog with ButtonType.OK. The caller
 * then reads the choice from getSelectedGroup.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class LibrariesGroupsDialog extends Dialog<ButtonType> {

    /**
     * Raw TreeView whose items hold the root's string label and whatever createTreeItem builds for
     * each group.
     */
    private final TreeView treeView;

    public LibrariesGroupsDialog(LibraryDescriptor3 library, List<LibrariesGroupModel3> groups) {

        MementoApp.app.initTheme(this);
        setTitle(String.format(CommonStrings.getString("library.move.dialog.title"), library.mModel.mTitle));

        treeView = new TreeView();
        treeView.setShowRoot(true);
        treeView.setRoot(new TreeItem<>(CommonStrings.getString("libraries.my")));
        treeView.getRoot().setExpanded(true);
        treeView.getRoot().setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        treeView.getRoot().getChildren().addAll(groups.stream().map(MainController.GroupTreeItem::createTreeItem).collect(Collectors.toList()));

        // подключим выбор двойным кликом...
        treeView.setOnMouseClicked((EventHandler<MouseEvent>) event -> {
            // A double-click closes the dialog only when the selection is a group, so
            // double-clicking the root does nothing.
            if (event.getClickCount() == 2) {
                LibrariesGroupModel3 selected = getSelectedGroup();
                if (selected != null) {
                    setResult(ButtonType.OK);
                    close();
                }
            }
        });

        getDialogPane().setContent(treeView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK stays disabled until some tree item is selected.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(treeView.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Returns the group held by the selected item. It returns null when nothing is selected or
     * when the item's value is not a GroupTreeItem, as with the root's string label.
     */
    public LibrariesGroupModel3 getSelectedGroup() {
        TreeItem selected = (TreeItem) treeView.getSelectionModel().getSelectedItem();
        return selected != null && selected.getValue() instanceof MainController.GroupTreeItem ?
                ((MainController.GroupTreeItem) selected.getValue()).group : null;
    }
}
