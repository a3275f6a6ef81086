/*
 * Shows a tree of checkable choice items in single or multi mode and keeps the codes of checked
 * items in an observable set. The tree is rebuilt from the item list on each buildItemsTree,
 * setFilter or onAddNewItem call. Empty folders and items outside the filter are pruned, but a
 * folder stays when one of its descendants passes. A rebuild makes new TreeItem objects, so
 * selection and expansion are carried over by item code. In single mode, selecting a leaf row
 * checks it, checking a leaf unchecks the others, and folders never stay checked.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceTreeView extends TreeView<ChoiceItem> {
    private final boolean multi;
    private List<ChoiceItem> items;
    /**
     * Holds the codes of checked leaves. It survives rebuilds and sets each new tree item's
     * checked state.
     */
    private final ObservableSet<Integer> selected;
    /**
     * null means no filtering, and every item is shown.
     */
    private Set<Integer> filter;

    public ChoiceTreeView(boolean multi, List<ChoiceItem> items, Set<Integer> defaultSelected) {
        // The hidden root holds a blank ChoiceItem. findTreeItem starts here and compares the
        // root's code as well.
        super(new CheckBoxTreeItem<>(new ChoiceItem()));
        getRoot().setExpanded(true);
        setShowRoot(false);
        this.multi = multi;
        this.items = items;
        // This is a copy, so checking items does not change the caller's defaultSelected set.
        selected = FXCollections.observableSet(new HashSet<>(defaultSelected));

        setCellFactory(tree -> {
            ChoiceItemCheckBoxTreeCell cell = new ChoiceItemCheckBoxTreeCell();
            return cell;
        });
        if (!multi){
            // In single mode, selecting a non-folder row also checks it, and the leaf listener
            // then clears the other codes.
            getSelectionModel().selectedItemProperty().addListener((observableValue, oldItem, newItem) -> {
                if (newItem != null  && !((CheckBoxTreeItem<ChoiceItem>)newItem).getValue().isFolder()) {
                    ((CheckBoxTreeItem<ChoiceItem>)newItem).setSelected(true);
                }
            });
        }
    }

    public ObservableSet<Integer> getSelected() {
        return selected;
    }

    public void buildItemsTree(boolean expandAll) {
        getRoot().getChildren().setAll(buildItemsTree(items, expandAll));
        if (!multi && selected.size() > 0){
            // The first code from the hash set is used. With several codes, which one comes first
            // is not defined.
            CheckBoxTreeItem<ChoiceItem> selectedTreeItem = findTreeItem((CheckBoxTreeItem<ChoiceItem>) getRoot(), selected.iterator().next());
            getSelectionModel().select(selectedTreeItem);
        }
    }

    public void setFilter(Set<Integer> filter) {
        this.filter = filter;
        // -1 stands for no selected row.
        int selectedCode = getSelectionModel().getSelectedItem() != null ? getSelectionModel().getSelectedItem().getValue().getCode() : -1;
        Set<Integer> expandedItems = new HashSet<>();
        // Before the rebuild replaces the tree items, the codes of expanded items are recorded.
        processTreeItems(getRoot().getChildren(), i -> {
            if (i.isExpanded()){
                expandedItems.add(i.getValue().getCode());
            }
        });
        getRoot().getChildren().setAll(buildItemsTree(items, false));
        getSelectionModel().select(findTreeItem((CheckBoxTreeItem<ChoiceItem>) getRoot(), selectedCode));
        // This replaces the expansion that buildItemsTree computed. For example, a folder the
        // filter newly reveals comes back collapsed even if it holds a checked leaf.
        processTreeItems(getRoot().getChildren(), i -> {
            i.setExpanded(expandedItems.contains(i.getValue().getCode()));
        });
    }

    /**
     * In single mode the new item's code replaces any earlier selection. The rebuild keeps the
     * current filter, and the new item's row is then selected.
     */
    public void onAddNewItem(List<ChoiceItem> items, ChoiceItem item) {
        this.items = items;
        if (!multi){
            selected.clear();
        }
        selected.add(item.getCode());
        setFilter(this.filter);
        getSelectionModel().select(findTreeItem((CheckBoxTreeItem<ChoiceItem>) getRoot(), item.getCode()));
    }

    /**
     * Example with filter {5}: leaf 7 is hidden, while folder 2 is kept if ChoiceItem.flatItems of
     * its children contains code 5.
     */
    private boolean isVisibleItem(ChoiceItem item) {
        if (filter != null && !filter.contains(item.getCode())){
            if (item.isFolder()){
                List<ChoiceItem> flatItems = ChoiceItem.flatItems(item.getChildren());
                return flatItems.stream().anyMatch(i -> filter.contains(i.getCode()));
            }
            return false;
        }
        return true;
    }

    /**
     * A folder gets the folder icon, and otherwise an item with an icon gets that icon. A 16x16
     * color swatch is added unless the color is used for the text. The result is null when nothing
     * was added, so the cell shows no graphic.
     */
    private Node createChoiceItemImage(ChoiceItem item) {
        HBox box = new HBox(5.0);
        if (item.isFolder()){
            box.getChildren().add(new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16)));
        }
        else if (item.isHaveIcon()) {
            box.getChildren().add(new ImageView(item.getIcon(16)));
        }
        if (item.color != null && !item.useColorForText) {
            Rectangle r = new Rectangle();
            r.setFill(ColorUtils.colorFromInt(item.color));
            r.setWidth(16.0);
            r.setHeight(16.0);
            box.getChildren().add(r);
        }
        return box.getChildren().size() > 0 ? box : null;
    }

    private List<CheckBoxTreeItem<ChoiceItem>> buildItemsTree(List<ChoiceItem> items, boolean expandAll){
        return items.stream()
                .filter(i -> !i.isFolder() || i.isFolder() && i.getChildren().size() > 0)
                .filter(this::isVisibleItem)
                .map(i -> {
            CheckBoxTreeItem<ChoiceItem> item = new CheckBoxTreeItem<>(i);
            item.setSelected(selected.contains(i.code));
            item.setGraphic(createChoiceItemImage(i));
            // In single mode items are independent, so checking a folder or a leaf never cascades
            // to its parent or children.
            if (!multi)
                item.setIndependent(true);
            if (i.isFolder()){
                List<CheckBoxTreeItem<ChoiceItem>> children = buildItemsTree(i.getChildren(), expandAll);
                item.getChildren().addAll(children);
                // A folder opens when a child is checked or expanded, which carries expansion up
                // from deeply nested checked leaves.
                item.setExpanded(expandAll ||
                        children.stream().anyMatch(ti -> ti.isSelected()) ||
                        children.stream().anyMatch(ti -> ti.isExpanded()));
                if (!multi) {
                    // In single mode a checked folder is unchecked on a later pulse rather than
                    // inside its own change event.
                    item.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                        Platform.runLater(() -> item.setSelected(false));
                    });
                }
            }
            else{
                // Only leaves write to `selected`. In multi mode, checking a folder cascades to
                // its leaves, and their listeners add the codes.
                item.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                    if (!multi && newValue && item.isLeaf()){
                        // In single mode, checking a leaf drops every other code from `selected` at
                        // once, hidden leaves included, and unchecks the other visible leaves later.
                        selected.removeIf(c -> !Objects.equals(c, i.getCode()));
                        Platform.runLater(() -> processTreeItems(getRoot().getChildren(), ti -> {
                            if (ti.isLeaf() && !Objects.equals(ti.getValue().getCode(), i.getCode())) {
                                ti.setSelected(false);
                            }
                        }));
                    }
                    // The removeIf above spares this leaf's own code, so adding it here leaves
                    // exactly one code in single mode.
                    if (newValue){
                        selected.add(item.getValue().getCode());
                    }
                    else{
                        selected.remove(item.getValue().getCode());
                    }
                });
            }
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Searches depth first from the given item and returns the first item whose code matches, or
     * null.
     */
    private CheckBoxTreeItem<ChoiceItem> findTreeItem(CheckBoxTreeItem<ChoiceItem> item, int code) {
        if (item.getValue().getCode() == code)
            return item;
        for (TreeItem<ChoiceItem> ti : item.getChildren()){
            CheckBoxTreeItem<ChoiceItem> foundItem = findTreeItem((CheckBoxTreeItem<ChoiceItem>) ti, code);
            if (foundItem != null)
                return foundItem;
        }
        return null;
    }
    /**
     * Visits items in pre-order at every depth. The cast holds because buildItemsTree only creates
     * CheckBoxTreeItem instances.
     */
    private void processTreeItems(List<TreeItem<ChoiceItem>> items, Consumer<CheckBoxTreeItem<ChoiceItem>> consumer) {
        for (TreeItem<ChoiceItem> item : items){
            consumer.accept((CheckBoxTreeItem<ChoiceItem>) item);
            if (item.getChildren().size() > 0) {
                processTreeItems(item.getChildren(), consumer);
            }
        }
    }

    public static class ChoiceItemCheckBoxTreeCell extends CheckBoxTreeCell<ChoiceItem> {
        @Override
        public void updateItem(ChoiceItem item, boolean b) {
            super.updateItem(item, b);
            // A reused cell is reset to black for items without a text color, so a previous item's
            // color does not remain.
            if (item != null && item.color != null && item.useColorForText) {
                setTextFill(ColorUtils.colorFromInt(item.color));
            }
            else {
                setTextFill(Color.BLACK);
            }
        }
    }

}
