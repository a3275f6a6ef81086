/*
 * Turns table cell edits into writes on an Entry's field. Both the commit handler and the change
 * listener go through editField. editField finds the EntryField by the template's UUID and passes
 * the new value, the saver and a rollback action to Entry.editField. Each rollback puts the row's
 * Entry back at its index in the table items, which makes the table redraw that row with the
 * stored value. disableColumnReorder separately stops the user from dragging columns into a new
 * order.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableHeaderRow;

public class TableUtils {
    public static <T> EventHandler<TableColumn.CellEditEvent<Entry, T>> createOnEditHandler(LocalLibrary library, FieldTemplate fieldTemplate, BiConsumer<T, EntryField> saver){
        return t -> {
            Entry selectedObject = t.getRowValue();
            // The rollback uses the row index from the event's table position, so it replaces
            // exactly the edited row.
            editField(library, fieldTemplate, saver, t.getNewValue(), selectedObject, ()->t.getTableView().getItems().set(t.getTablePosition().getRow(), selectedObject));
        };
    }

    private static <T> void editField(LocalLibrary library, FieldTemplate fieldTemplate, BiConsumer<T, EntryField> saver, T newValue, Entry selectedObject, Runnable onRollback) {
        // The field is chosen by the template's UUID, not by column position, so moving columns
        // does not change which field is edited.
        EntryField fieldInstance = selectedObject.getField(fieldTemplate.getUuid());
        selectedObject.editField(library, fieldInstance, newValue, saver, onRollback);
    }

    public static <T> ChangeListener<? super T> createOnChangeListener(LocalLibrary library, TableColumn.CellDataFeatures<Entry, T> t, FieldTemplate fieldTemplate, BiConsumer<T, EntryField> saver){
        return (observable, oldValue, newValue) -> {
            // CellDataFeatures carries no row position, so the rollback finds the row with
            // indexOf, which compares items with equals.
            editField(library, fieldTemplate, saver, newValue, t.getValue(), ()->t.getTableView().getItems().set(t.getTableView().getItems().indexOf(t.getValue()), t.getValue()));
        };
    }

    // Dirty hack to disable column reordering: the header's reordering flag is reset whenever it changes
    public static <T> void disableColumnReorder(TableView<T> tableView) {
        // The lookup runs inside a width listener rather than at once, so it happens only after
        // the table has been laid out. Each width change attaches one more reordering listener to
        // the header.
        tableView.widthProperty().addListener((observable, oldValue, newValue) -> {
            // The header row is found by lookup rather than through the skin
            TableHeaderRow header = (TableHeaderRow) tableView.lookup("TableHeaderRow");
            header.reorderingProperty().addListener((observable1, oldValue1, newValue1) -> header.setReordering(false));
        });
    }
}
