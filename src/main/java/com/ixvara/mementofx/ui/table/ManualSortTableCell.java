package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import javafx.scene.Cursor;
import javafx.scene.control.TableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Drag handle of the manual sort column. The cell value is the entry UUID. Dragging the handle
 * starts the same reorder drag as the entries list: the string names the host table, so only that
 * table's rows accept the drop, and the URL carries the dragged entry's UUID.
 */
public class ManualSortTableCell extends TableCell<Entry, String> {

    private static final FontAwesome fontAwesome = new FontAwesome();

    public ManualSortTableCell() {
        setCursor(Cursor.MOVE);
        setOnDragDetected(event -> {
            // An empty cell, or a row with no UUID, starts no drag.
            if (isEmpty() || getItem() == null) {
                return;
            }
            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);

            ClipboardContent content = new ClipboardContent();
            // identityHashCode tells table instances apart, so a drop on another table's rows,
            // even one with the same entries, is refused.
            content.putString("drag_and_drop_host_" + System.identityHashCode(getTableView()));
            content.putUrl(getItem());
            dragboard.setContent(content);
            // The drag image is a snapshot of the whole row.
            if (getTableRow() != null) {
                dragboard.setDragView(getTableRow().snapshot(null, null));
            }

            // Consumed so that no other handler starts a second drag.
            event.consume();
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(empty || item == null ? null : fontAwesome.create(FontAwesome.Glyph.BARS));
    }
}
