/*
 * Holds JavaFX wiring helpers: a constant boolean binding, up/down buttons that reorder a list
 * view's selected item, and a list kept in sync with several source lists.
 */
package com.ixvara.mementofx.utils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

public class BindingUtils {

    public static BooleanBinding createConstantBooleanBinding(boolean value){
        // The binding has no dependencies, so it is never invalidated and always yields value.
        return new BooleanBinding() {
            @Override
            protected boolean computeValue() {
                return value;
            }
        };
    }

    public static void bindingMoveButtonsToList(final ButtonBase upItemButton, final ButtonBase downItemButton, final ListView itemsList){
        // Up is disabled with no selection (index -1) or on the first item (index 0). Both
        // bindings recompute only when the selected item changes.
        upItemButton.disableProperty().bind(Bindings.createBooleanBinding(() -> itemsList.getSelectionModel().getSelectedIndex() < 1, itemsList.getSelectionModel().selectedItemProperty()));
        // Down is disabled with no selection or on the last item; with 5 items, index 4 >= 4
        // disables it.
        downItemButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> itemsList.getSelectionModel().getSelectedIndex() < 0 || itemsList.getSelectionModel().getSelectedIndex() >= itemsList.getItems().size() - 1,
                itemsList.getSelectionModel().selectedItemProperty()));

        upItemButton.setOnAction(event -> moveSelectedListItem(itemsList, -1));
        downItemButton.setOnAction(event -> moveSelectedListItem(itemsList, 1));
    }

    /**
     * Relies on the disable bindings to keep index + delta inside the list. With selection 2 and
     * delta -1, the item is removed at 2, reinserted at 1, and index 1 is selected.
     */
    private static void moveSelectedListItem(ListView itemsList, int delta){
        Object item = itemsList.getSelectionModel().getSelectedItem();
        int index = itemsList.getSelectionModel().getSelectedIndex();
        itemsList.getItems().remove(index);
        itemsList.getItems().add(index + delta, item);
        // Removing and reinserting disturbs the selection, so it is reset explicitly to the item's
        // new position.
        itemsList.getSelectionModel().clearAndSelect(index + delta);
    }

    // copies the given lists into 'into' and keeps it in sync with their later changes
    public static ObservableList<String> mergeList(ObservableList<String> into, ObservableList<String>... lists){
        ObservableList<String> list = into;
        for(ObservableList<String> l: lists){
            list.addAll(l);
            // The listeners stay attached, so into keeps receiving each source's later changes.
            l.addListener((ListChangeListener) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        list.addAll(c.getAddedSubList());
                    }

                    if (c.wasRemoved()) {
                        list.removeAll(c.getRemoved());
                    }
                }
            });
        }
        return list;
    }


}
