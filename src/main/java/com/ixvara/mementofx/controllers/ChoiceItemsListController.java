/*
 * Edits the list of choice items of a choice field: adding, renaming, deleting, reordering,
 * sorting, marking defaults, and setting colors and icons. setChoiceItems loads the items and
 * installs the cell factory, one shared context menu, and listeners that hand the current list and
 * sort flag to the caller's ChoiceItemSaver. Adds, removes, replacements and sorts reach the saver
 * through a list listener. Edits to an item's own fields do not change the list, so they go
 * through updateItem, which redraws the cells and calls the saver itself.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.dialogs.ChoiceItemColorPickerDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceItemsListController extends VBox implements Initializable {

    /**
     * None of these controls is created here, so each must be set from outside before initialize
     * or setChoiceItems runs.
     */
    public ListView<ChoiceFieldControllerBase.ChoiceItem> itemsList;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;
    public ToggleButton sortItemsButton;
    public HBox moveButtons;

    /**
     * multipleDefault lets more than one item be default at once; color and icon add the matching
     * context menu entries and cell graphics.
     */
    public static class ChoiceItemsListOptions {
        public boolean multipleDefault;
        public boolean color;
        public boolean icon;

        public ChoiceItemsListOptions(boolean multipleDefault, boolean color, boolean icon) {
            this.multipleDefault = multipleDefault;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * The dialog starts empty; cancelling gives an empty Optional, so nothing is added.
     */
    public void onAddItem(ActionEvent actionEvent) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addItem);
    }

    /**
     * The helper works on the live list, so the list listener saves the addition. Sorting the
     * observable list by toString fires a permutation change, so the saver runs again with the
     * sorted order.
     */
    private void addItem(String title) {
        ChoiceItemsHelper.addItem(title, itemsList.getItems());
        if (sortItemsButton.isSelected()) {
            itemsList.getItems().sort(Comparator.comparing(ChoiceFieldControllerBase.ChoiceItem::toString));
        }
    }

    /**
     * The items are copied into a new observable list, but the item objects are shared and their
     * fields are edited in place. The listeners are added after setItems, so loading the items
     * does not trigger a save.
     */
    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems choiceItems, ChoiceItemSaver saver, ChoiceItemsListOptions options) {
        itemsList.setCellFactory(listView -> new ChoiceListItem(options, createContextMenu(options, saver)));
        itemsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        itemsList.setItems(FXCollections.observableArrayList(choiceItems.list()));
        // Any add, remove, replace or permutation saves the whole list together with the current
        // sort flag.
        itemsList.getItems().addListener((ListChangeListener<Object>) c -> saver.accept(itemsList.getItems(), sortItemsButton.isSelected()));
        itemsList.setOnMouseClicked(event -> {
            // A double-click with nothing selected is ignored.
            if (event.getClickCount() == 2 && itemsList.getSelectionModel().getSelectedItem() != null) {
                onEditItem(itemsList.getSelectionModel().getSelectedItem(), saver);
            }
        });

        // The button is set before its listener is added, so the initial state neither saves nor
        // sorts.
        sortItemsButton.setSelected(choiceItems.isSort());
        sortItemsButton.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
            // The saver runs before the sort, and the sort then fires the list listener, so
            // turning sorting on saves twice, ending with the sorted order. Turning it off keeps
            // the current order.
            saver.accept(itemsList.getItems(), sortItemsButton.isSelected());
            if (sortItemsButton.isSelected()) {
                itemsList.getItems().sort(Comparator.comparing(ChoiceFieldControllerBase.ChoiceItem::toString));
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, itemsList);
        deleteItemButton.disableProperty().bind(Bindings.isNull(itemsList.getSelectionModel().selectedItemProperty()));

        // Manual moving is hidden while sorting is on. Managed follows visible, so the hidden box
        // takes no space.
        moveButtons.visibleProperty().bind(sortItemsButton.selectedProperty().not());
        moveButtons.managedProperty().bind(moveButtons.visibleProperty());
    }

    private ContextMenu createContextMenu(ChoiceItemsListOptions options, ChoiceItemSaver saver) {
        CheckMenuItem defaultMenuItem = new CheckMenuItem(CommonStrings.getString("field.choice.default"));
        // This listener also fires when onShowing syncs the check mark. Comparing with
        // item.defaultValue keeps that sync from counting as an edit.
        defaultMenuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
            ChoiceFieldControllerBase.ChoiceItem item = itemsList.getSelectionModel().getSelectedItem();
            if (item != null && item.defaultValue != newValue) {
                changeDefaultValue(item, newValue, options, saver);
            }
        });
        // Default and edit act on one item, so they are enabled only when exactly one row is
        // selected.
        defaultMenuItem.disableProperty().bind(Bindings.size(getSelectedItems()).isNotEqualTo(1));

        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> onEditItem(itemsList.getSelectionModel().getSelectedItem(), saver));
        editMenuItem.disableProperty().bind(Bindings.size(getSelectedItems()).isNotEqualTo(1));

        ContextMenu contextMenu = new ContextMenu(defaultMenuItem, editMenuItem);
        // Before each display, the check mark is set from the selected item, since every cell
        // shares this one menu.
        contextMenu.setOnShowing(event -> {
            ChoiceFieldControllerBase.ChoiceItem selected = itemsList.getSelectionModel().getSelectedItem();
            defaultMenuItem.setSelected(selected != null && selected.defaultValue);
        });

        if (options.color) {
            MenuItem colorMenuItem = new MenuItem(CommonStrings.getString("field.choice.color"));
            colorMenuItem.setOnAction(event -> openChoiceColorDialog(itemsList, saver));
            contextMenu.getItems().add(colorMenuItem);
        }

        if (options.icon) {
            MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("field.choice.icon"));
            iconMenuItem.setOnAction(event -> openChoiceIconDialog(saver));
            contextMenu.getItems().add(iconMenuItem);
        }

        MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("delete"));
        // Same as the delete button; the list listener saves the result.
        iconMenuItem.setOnAction(event -> itemsList.getItems().removeAll(getSelectedItems()));
        contextMenu.getItems().add(iconMenuItem);

        return contextMenu;
    }

    private ObservableList<ChoiceFieldControllerBase.ChoiceItem> getSelectedItems() {
        return itemsList.getSelectionModel().getSelectedItems();
    }

    /**
     * The chosen icon is written to every selected item. That changes no list structure, so
     * updateItem must redraw and save.
     */
    private void openChoiceIconDialog(ChoiceItemSaver saver) {
        SelectIconDialog dialog = new SelectIconDialog(SelectIconDialog.FIELD_ICONS, 32);
        dialog.showAndWait().ifPresent((s) -> {
            getSelectedItems().forEach(item -> item.icon = s);
            updateItem(saver);
        });
    }

    /**
     * The dialog starts from the selected item, but the result is applied to all selected items.
     */
    private void openChoiceColorDialog(ListView<ChoiceFieldControllerBase.ChoiceItem> itemsList, ChoiceItemSaver saver) {
        ChoiceItemColorPickerDialog dialog = new ChoiceItemColorPickerDialog(itemsList.getSelectionModel().getSelectedItem());
        dialog.showAndWait().ifPresent(color -> setSelectedItemColor(color.getKey(), color.getValue(), saver));
    }

    private void setSelectedItemColor(Color color, boolean useColorForText, ChoiceItemSaver saver) {
        getSelectedItems().forEach((item) -> {
            // Colors are stored as ints through ColorUtils and read back with colorFromInt in the
            // cell.
            item.color = ColorUtils.colorToInt(color);
            item.useColorForText = useColorForText;
        });
        updateItem(saver);
    }

    /**
     * refresh makes the cells show field changes the list cannot report. The saver is called
     * directly because the list listener does not fire here.
     */
    private void updateItem(ChoiceItemSaver saver) {
        itemsList.refresh();
        saver.accept(itemsList.getItems(), sortItemsButton.isSelected());
    }

    /**
     * Example: items A (default) and B with multipleDefault false. Checking B clears A, then sets
     * B, then saves once. With multipleDefault true, A stays default.
     */
    private void changeDefaultValue(ChoiceFieldControllerBase.ChoiceItem item, Boolean newValue, ChoiceItemsListOptions options, ChoiceItemSaver saver) {
        if (newValue && !options.multipleDefault) {
            // если мы не разрешаем множественный выбор то снимаем все остальные флаги default
            itemsList.getItems().stream()
                    .filter(c -> c.defaultValue && c.code != item.code)
                    .forEach(c -> {
                        c.defaultValue = false;
                        // Putting the same object back at its index makes the observable list
                        // report a replacement, which redraws that row and fires the saving
                        // listener.
                        itemsList.getItems().set(itemsList.getItems().indexOf(c), c);
                    });
        }
        item.defaultValue = newValue;
        updateItem(saver);
    }

    /**
     * The item must not be null; the dialog is prefilled with its current title.
     */
    public void onEditItem(ChoiceFieldControllerBase.ChoiceItem item, ChoiceItemSaver saver) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog(item.title);
        dialog.setTitle(CommonStrings.getString("edit"));
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(s -> {
            item.title = s;
            updateItem(saver);
        });
    }

    public void onDeleteItemButton(ActionEvent actionEvent) {
        itemsList.getItems().removeAll(getSelectedItems());
    }

    /**
     * Receives the full current list and whether sorting is on.
     */
    public interface ChoiceItemSaver extends BiConsumer<List<ChoiceFieldControllerBase.ChoiceItem>, Boolean> {
    }

    /**
     * Draws each row as a horizontal box: a stretching title, then an optional default label, an
     * optional icon and an optional color square.
     */
    private static class ChoiceListItem extends ListCell<ChoiceFieldControllerBase.ChoiceItem> {

        private final ChoiceItemsListOptions options;
        private final ContextMenu contextMenu;

        public ChoiceListItem(ChoiceItemsListOptions options, ContextMenu contextMenu) {
            this.options = options;
            this.contextMenu = contextMenu;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // All content goes into the graphic, so any text left from a reused cell is cleared.
            setText(null);
            // Empty rows drop their graphic and menu, so reused cells show nothing stale.
            if (isEmpty()) {
                setGraphic(null);
                setContextMenu(null);
            } else {
                Label titleLabel = new Label(item.title);
                // The unbounded width with ALWAYS grow pushes the extra parts to the right edge.
                titleLabel.setMaxWidth(Integer.MAX_VALUE);
                HBox.setHgrow(titleLabel, Priority.ALWAYS);

                HBox box = new HBox(5, titleLabel);
                // The title is tinted only when useColorForText is set, while the square below
                // appears whenever a color exists.
                if (options.color && item.color != null && item.useColorForText) {
                    titleLabel.setTextFill(ColorUtils.colorFromInt(item.color));
                }
                if (item.defaultValue) {
                    Label defaultLabel = new Label(CommonStrings.getString("field.choice.default"));
                    box.getChildren().add(defaultLabel);
                }
                if (options.icon && item.isHaveIcon()) {
                    ImageView iconView = new ImageView(item.getIcon(16));
                    box.getChildren().add(iconView);
                }

                if (options.color && item.color != null) {
                    Rectangle r = new Rectangle();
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
}
