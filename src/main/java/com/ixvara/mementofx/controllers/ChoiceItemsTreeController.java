/*
 * Edits a hierarchical list of choice items in a TreeView, keeping two structures in step: the
 * TreeItem tree shown on screen and the children lists inside each ChoiceItem value.
 * setChoiceItems must run first, since it builds the tree under a hidden placeholder root, stores
 * the saver, and installs the cell, click and sort handlers. initialize binds the toolbar buttons
 * to the selection. Every change (add, edit, move, delete, default, color, icon, sort toggle)
 * mutates both structures and then calls updateItem, which redraws the cells and passes the
 * top-level items and the sort flag to the saver. Top-level items are read back from the root's
 * TreeItem children, not from the placeholder's value.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.dialogs.ChoiceItemColorPickerDialog;
import com.ixvara.mementofx.dialogs.EditTreeItemDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Pair;

public class ChoiceItemsTreeController extends VBox  implements Initializable {
    public TreeView<ChoiceFieldControllerBase.ChoiceItem> itemsTree;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;
    public ToggleButton sortItemsButton;
    public HBox moveButtons;
    /**
     * When false, marking one item as default clears the default flag on every other item in the
     * tree.
     */
    private boolean multipleDefault;
    /**
     * Receives the top-level items and the sort flag after every change; it is null until
     * setChoiceItems runs, so no mutating handler may fire before that.
     */
    private ChoiceItemsListController.ChoiceItemSaver saver;

    public ChoiceItemsTreeController() {
    }

    /**
     * Cancelling the title dialog leaves the tree unchanged; otherwise the title becomes a new
     * plain item.
     */
    public void onAddItem(ActionEvent actionEvent) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));
        final Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addItem);
    }

    public void onAddFolder(ActionEvent actionEvent) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.tree.add_folder"));
        final Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addFolder);
    }

    /**
     * Folders draw their code from the same sequence as items, so items and folders share one code
     * space.
     */
    private void addFolder(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        item.code = getNextItemCode();
        item.folder = true;
        addChoiceItem(item);
    }

    private void addItem(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        item.code = getNextItemCode();
        addChoiceItem(item);
    }

    /**
     * Inserts into the selected folder, beside a selected plain item under that item's parent, or
     * at top level when nothing is selected.
     */
    private void addChoiceItem(ChoiceFieldControllerBase.ChoiceItem item) {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> newItem = new TreeItem<>(item);
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> selected = itemsTree.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // a plain item can't hold children, so add next to it
            if(!selected.getValue().isFolder())
                selected = selected.getParent();

            // The TreeItem and the parent value's children list are both updated so the saved
            // hierarchy matches what is shown.
            selected.getChildren().add(newItem);
            selected.getValue().getChildren().add(item);
            selected.setExpanded(true);
        } else {
            // Top level needs only the TreeItem, because getRootItems reads the root's TreeItem
            // children.
            itemsTree.getRoot().getChildren().add(newItem);
        }

        // With sorting on, the new item's siblings are re-sorted by title in the tree, and the
        // parent value's own list is sorted to match.
        if (sortItemsButton.isSelected()) {
            newItem.getParent().getChildren().sort(Comparator.comparing(t -> t.getValue().title));
            newItem.getParent().getValue().sortChildren();
        }

        // Clearing first leaves the new item as the only selection, even though the tree allows
        // multiple selection.
        itemsTree.getSelectionModel().clearSelection();
        itemsTree.getSelectionModel().select(newItem);
        updateItem();
    }

    /**
     * Returns one more than the largest code anywhere in the tree, folders included: codes 3, 7
     * and 5 give 8, and an empty tree gives 1.
     */
    private int getNextItemCode() {
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(getRootItems()).stream()
                                .map(ChoiceFieldControllerBase.ChoiceItem::getCode)
                                .max(Integer::compare)
                                .orElse(0) + 1;
    }

    private List<ChoiceFieldControllerBase.ChoiceItem> getRootItems() {
        return itemsTree.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    /**
     * Recursively wraps each value in a TreeItem, descending only into folders, so children stored
     * on a non-folder are not shown.
     */
    private List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> buildItemsTree(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        return items.stream().map(i -> {
            final TreeItem<ChoiceFieldControllerBase.ChoiceItem> item = new TreeItem<>(i);
            if(i.isFolder()) {
                item.getChildren().addAll(buildItemsTree(i.getChildren()));
            }
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Cell showing the title followed by an optional default marker, a folder or item icon and a
     * 16-pixel color swatch; empty cells drop both the graphic and the menu.
     */
    public static class ChoiceTreeItem extends TreeCell<ChoiceFieldControllerBase.ChoiceItem> {

        private final ContextMenu contextMenu;

        public ChoiceTreeItem(ContextMenu contextMenu) {
            this.contextMenu = contextMenu;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // Text is cleared because the label inside the graphic carries the title.
            setText(null);
            if(isEmpty()) {
                setGraphic(null);
                setContextMenu(null);
            } else {
                final Label titleLabel = new Label(item.title);
                // Unbounded width plus ALWAYS grow lets the title take the spare space and pushes
                // the markers to the right edge.
                titleLabel.setMaxWidth(Integer.MAX_VALUE);
                HBox.setHgrow(titleLabel, Priority.ALWAYS);
                final HBox box = new HBox(5, titleLabel);
                // The color tints the title only when useColorForText is set; otherwise it appears
                // only as the swatch.
                if (item.color != null && item.useColorForText)
                    titleLabel.setTextFill(ColorUtils.colorFromInt(item.color));
                if (item.defaultValue) {
                    final Label defaultLabel = new Label(CommonStrings.getString("field.choice.default"));
                    box.getChildren().add(defaultLabel);
                }

                // Folders show the folder icon in place of any item icon.
                if(item.isFolder()) {
                    final ImageView folderView = new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16));
                    box.getChildren().add(folderView);
                } else if(item.isHaveIcon()) {
                    final ImageView iconView = new ImageView(item.getIcon(16));
                    box.getChildren().add(iconView);
                }

                if (item.color != null) {
                    final var r = new Rectangle();
                    r.setFill(ColorUtils.colorFromInt(item.color));
                    r.setWidth(16);
                    r.setHeight(16);
                    box.getChildren().add(r);
                }
                setGraphic(box);
                setContextMenu(contextMenu);
            }
        }
    }

    /**
     * Replaces the whole tree, so earlier selection and expansion are lost.
     */
    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems choiceItems, ChoiceItemsListController.ChoiceItemSaver saver) {
        this.saver = saver;
        List<ChoiceFieldControllerBase.ChoiceItem> items = choiceItems.list();
        // The hidden root holds a blank ChoiceItem that is never saved; top-level items live only
        // in its TreeItem children.
        TreeItem root = new TreeItem<>(new ChoiceFieldControllerBase.ChoiceItem());
        root.setExpanded(true);
        root.getChildren().addAll(buildItemsTree(items));
        itemsTree.setShowRoot(false);
        itemsTree.setRoot(root);
        itemsTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each cell gets its own context menu, but every menu acts on the tree's selection rather
        // than on the cell that opened it.
        itemsTree.setCellFactory(param -> new ChoiceTreeItem(createContextMenu()));
        itemsTree.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && itemsTree.getSelectionModel().getSelectedItems().size() == 1 &&
                    !itemsTree.getSelectionModel().getSelectedItem().getValue().isFolder()) {
                onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue());
            }
        });

        // The flag is set before the listener is attached, so loading does not trigger a save.
        sortItemsButton.setSelected(choiceItems.isSort());
        sortItemsButton.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
            // Turning sort on orders the top-level items by their natural ordering, calls
            // sortChildren on each one and rebuilds the tree, which collapses folders because new
            // TreeItems start collapsed; turning it off keeps the current order and only saves the
            // flag.
            if (newValue) {
                List<ChoiceFieldControllerBase.ChoiceItem> sorted = getRootItems().stream().sorted().collect(Collectors.toList());
                sorted.forEach(ChoiceFieldControllerBase.ChoiceItem::sortChildren);
                root.getChildren().setAll(buildItemsTree(sorted));
            }
            updateItem();
        });

        itemsTree.setOnMouseClicked(event -> {
            // Clicking an empty cell below the items clears the selection, so the next add goes to
            // top level; a double click on a leaf opens the editor, and an empty folder also
            // counts as a leaf here.
            if(event.getTarget() instanceof TreeCell && ((TreeCell)event.getTarget()).getItem() == null) {
                itemsTree.getSelectionModel().clearSelection();
            } else if (event.getClickCount() == 2 && itemsTree.getSelectionModel().getSelectedItem() != null && itemsTree.getSelectionModel().getSelectedItem().isLeaf()) {
                onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue());
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Delete is enabled whenever at least one item is selected.
        deleteItemButton.disableProperty().bind(Bindings.isNull(itemsTree.getSelectionModel().selectedItemProperty()));
        // While sorting is on, the up and down buttons are hidden and take no layout space.
        moveButtons.visibleProperty().bind(sortItemsButton.selectedProperty().not());
        moveButtons.managedProperty().bind(moveButtons.visibleProperty());
        // Up is disabled on the first child of its parent and down on the last, so a move never
        // leaves the sibling range or crosses into another parent.
        upItemButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return itemsTree.getSelectionModel().getSelectedItem() == null ||
                    itemsTree.getSelectionModel().getSelectedItem().previousSibling() == null;
        }, itemsTree.getSelectionModel().selectedItemProperty()));

        downItemButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return itemsTree.getSelectionModel().getSelectedItem() == null ||
                    itemsTree.getSelectionModel().getSelectedItem().nextSibling() == null;
        }, itemsTree.getSelectionModel().selectedItemProperty()));

        upItemButton.setOnAction(event -> moveSelectedTreeItem(-1));
        downItemButton.setOnAction(event -> moveSelectedTreeItem(1));
    }

    /**
     * Moves the selected item by delta among its siblings; for example, index 2 with delta -1
     * removes the item and reinserts it at index 1.
     */
    private void moveSelectedTreeItem(int delta) {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> treeItem = itemsTree.getSelectionModel().getSelectedItem();
        final TreeItem<ChoiceFieldControllerBase.ChoiceItem> parent = treeItem.getParent();
        int index = parent.getChildren().indexOf(treeItem);
        parent.getChildren().remove(index);
        parent.getChildren().add(index + delta, treeItem);
        // The placeholder root's value is not kept in step, because top-level order is read from
        // the tree itself.
        if(itemsTree.getRoot() != parent) {
            parent.getValue().getChildren().remove(treeItem.getValue());
            parent.getValue().getChildren().add(index + delta, treeItem.getValue());
        }
        // Removing the TreeItem drops it from the selection, so it is selected again here.
        itemsTree.getSelectionModel().clearSelection();
        itemsTree.getSelectionModel().select(treeItem);
        updateItem();
    }

    private ContextMenu createContextMenu() {
        // True when no selected item is a folder, including when nothing is selected; it hides the
        // default, color and icon entries when a folder is selected.
        BooleanBinding notFolderBinding = Bindings.createBooleanBinding(() -> itemsTree.getSelectionModel().getSelectedItems().stream()
                        .map(TreeItem::getValue)
                        .noneMatch(ChoiceFieldControllerBase.ChoiceItem::isFolder),
                itemsTree.getSelectionModel().getSelectedItems());

        final CheckMenuItem defaultMenuItem = new CheckMenuItem(CommonStrings.getString("field.choice.default"));
        // The action fires when the user toggles the check. It acts on the tree's single
        // selected item, not on the cell that opened the menu.
        defaultMenuItem.setOnAction(event -> {
            changeDefaultValue(itemsTree.getSelectionModel().getSelectedItem().getValue(), defaultMenuItem.isSelected());
        });
        // Default and edit need exactly one selected item, because they read getSelectedItem.
        defaultMenuItem.disableProperty().bind(Bindings.size(itemsTree.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        defaultMenuItem.visibleProperty().bind(notFolderBinding);

        final MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> {
            onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue());
        });
        editMenuItem.disableProperty().bind(Bindings.size(itemsTree.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        ContextMenu contextMenu = new ContextMenu(
                defaultMenuItem,
                editMenuItem);
        // Sets the check mark from the selected item just before the menu appears, because the
        // same menu object serves every selection.
        contextMenu.setOnShowing(event -> {
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> selectedItem = itemsTree.getSelectionModel().getSelectedItem();
            defaultMenuItem.setSelected(selectedItem != null && selectedItem.getValue().defaultValue);
        });
        // Color and icon changes apply to every selected item, not just the focused one.
        final MenuItem colorMenuItem = new MenuItem(CommonStrings.getString("field.choice.color"));
        colorMenuItem.setOnAction(event -> {
            openChoiceColorDialog();
        });
        colorMenuItem.visibleProperty().bind(notFolderBinding);
        contextMenu.getItems().add(colorMenuItem);

        final MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("field.choice.icon"));
        iconMenuItem.setOnAction(event -> {
            openChoiceIconDialog(saver);
        });
        iconMenuItem.visibleProperty().bind(notFolderBinding);
        contextMenu.getItems().add(iconMenuItem);

        final MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        // Delete from the menu reuses the toolbar button's handler and so removes the whole
        // selection.
        deleteMenuItem.setOnAction(this::onDeleteItemButton);
        contextMenu.getItems().add(deleteMenuItem);

        return contextMenu;
    }

    private List<ChoiceFieldControllerBase.ChoiceItem> getSelectedItems() {
        return itemsTree.getSelectionModel().getSelectedItems().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    /**
     * Writes the chosen icon to every selected item, then redraws and saves.
     */
    private void openChoiceIconDialog(ChoiceItemsListController.ChoiceItemSaver saver) {
        new SelectIconDialog(SelectIconDialog.FIELD_ICONS, 32).showAndWait().ifPresent(s -> {
            getSelectedItems().forEach(item -> item.icon = s);
            updateItem();
        });
    }

    /**
     * The picker starts from the focused item's settings, but its result is applied to every
     * selected item.
     */
    private void openChoiceColorDialog() {
        new ChoiceItemColorPickerDialog(itemsTree.getSelectionModel().getSelectedItem().getValue()).showAndWait().
                ifPresent(color -> {
                    setSelectedItemColor(color.getKey(), color.getValue());
                });
    }

    private void setSelectedItemColor(Color color, boolean useColorForText) {
        getSelectedItems().forEach(item -> {
                // The color is stored as an int through ColorUtils, which is the form the cell
                // decodes with colorFromInt.
                item.color = ColorUtils.colorToInt(color);
                item.useColorForText = useColorForText;
        });
        updateItem();
    }

    /**
     * Called after every change: refresh makes each visible cell rebuild its graphic, then the
     * saver receives the current top-level items and the sort flag.
     */
    private void updateItem() {
        itemsTree.refresh();
        saver.accept(getRootItems(), sortItemsButton.isSelected());
    }

    /**
     * When setting a default while multipleDefault is false, clears the flag on every other item
     * in the flattened tree, matching by code so the target is skipped.
     */
    private void changeDefaultValue(ChoiceFieldControllerBase.ChoiceItem item, Boolean newValue) {
        if (newValue && !multipleDefault) {
            List<ChoiceFieldControllerBase.ChoiceItem> items = ChoiceFieldControllerBase.ChoiceItem.flatItems(getRootItems());
            items.stream().filter(c -> c.defaultValue && c.code != item.code).forEach(c -> {
                c.defaultValue = false;
                items.set(items.indexOf(c), c);
            });
        }
        item.defaultValue = newValue;
        updateItem();
    }

    /**
     * The dialog returns the new title and the code of the chosen parent folder, or null for top
     * level; the item is renamed in place and, if its parent changed, appended at the end of the
     * new parent in both the model lists and the tree.
     */
    public void onEditItem(ChoiceFieldControllerBase.ChoiceItem item) {
        EditTreeItemDialog dialog = new EditTreeItemDialog(getRootItems(), item);
        MementoApp.app.initTheme(dialog);
        dialog.setTitle(CommonStrings.getString("edit"));
        final Optional<Pair<String, Integer>> result = dialog.showAndWait();
        result.ifPresent(s -> {
            item.title = s.getKey();
            // Lookups go by code, so the item and its target parent are found at any depth.
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> editedItem = findByCode(itemsTree.getRoot().getChildren(), item.getCode());
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> parentItem =
                    s.getValue() != null ? findByCode(itemsTree.getRoot().getChildren(), s.getValue()) : itemsTree.getRoot();

            if(editedItem.getParent() != parentItem) {
                editedItem.getParent().getValue().getChildren().remove(editedItem.getValue());
                parentItem.getValue().getChildren().add(editedItem.getValue());
                editedItem.getParent().getChildren().remove(editedItem);
                parentItem.getChildren().add(editedItem);
            }
            updateItem();
        });
    }

    /**
     * The selection is copied because removing TreeItems changes the live selection list while it
     * is being walked.
     */
    public void onDeleteItemButton(ActionEvent actionEvent) {
        ArrayList<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> selected = new ArrayList<>(itemsTree.getSelectionModel().getSelectedItems());
        // The model lists are updated first, while getParent still returns the parent, because
        // getParent returns null once a TreeItem is removed; deleting a folder drops its whole
        // subtree.
        selected.forEach(s -> {
            s.getParent().getValue().getChildren().remove(s.getValue());
        });
        selected.forEach(s -> {
            s.getParent().getChildren().remove(s);
        });
        updateItem();
    }

    /**
     * Depth-first search that returns the first TreeItem whose value has the code, or null if none
     * has it.
     */
    private TreeItem<ChoiceFieldControllerBase.ChoiceItem> findByCode(List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> items, int code) {
        for (TreeItem<ChoiceFieldControllerBase.ChoiceItem> i : items) {
            if(i.getValue().getCode() == code)
                return i;
            if(i.getChildren().size() > 0) {
                TreeItem<ChoiceFieldControllerBase.ChoiceItem> ci = findByCode(i.getChildren(), code);
                if(ci != null) return ci;
            }
        }
        return null;
    }
}
