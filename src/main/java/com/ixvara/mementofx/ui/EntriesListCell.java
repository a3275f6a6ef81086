/*
 * ListView cell that draws entries through EntriesListCellView. When the options mark the list
 * draggable, users can reorder items by dragging one row's handle onto another row. The drag
 * carries the dragged entry's UUID as its URL. On drop, the cell finds both rows by UUID, moves
 * the item in the ListView's backing list, selects it at its new index and passes the old and new
 * index to an optional move listener.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.ManualSortHelper;

import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.reactfx.util.TriConsumer;
import org.reactfx.util.Tuple2;

public class EntriesListCell extends ListCell<Entry> {

    @FunctionalInterface
    public interface IFavoriteObserver {
        boolean isFavorite(Entry entry);
    }

    /**
     * The count is shown only when it is above zero; the Boolean is passed as the unread flag,
     * which makes the count bold.
     */
    public interface ICommentCountObserver {
        Tuple2<Integer, Boolean> getCountComments(Entry entry);
    }

    private ContextMenu contextMenu;
    private IFavoriteObserver favoriteObserver;
    private ICommentCountObserver commentCountObserver;
    private EntriesListCellView.VisibleOptions visibleOptions;

    private TriConsumer<Entry, Integer, Integer> moveListener;

    public EntriesListCell(EntriesListCellView.VisibleOptions visibleOptions, ContextMenu contextMenu,
                           IFavoriteObserver favoriteObserver, ICommentCountObserver commentCountObserver) {
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.visibleOptions = visibleOptions;
        this.commentCountObserver = commentCountObserver;

        // Drag handlers are installed once, at construction, using the options given then.
        if (visibleOptions.draggable) {
            initDragDrop();
        }
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);

        // Branches on the item rather than on empty: a non-null item gets a new view and the
        // shared context menu, and anything else clears both.
        if(item != null) {
            setGraphic(createNodeFromEntry(item));
            setContextMenu(contextMenu);
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    private Node createNodeFromEntry(Entry item) {
        // The comment observer may be null; null passes no counts and no comment label is shown.
        EntriesListCellView cellView = new EntriesListCellView(item, visibleOptions, favoriteObserver.isFavorite(item),
                commentCountObserver != null ? commentCountObserver.getCountComments(item) : null);
        if (visibleOptions.draggable) {
            // The handle receives the same ListView that isOrderDragEvent later checks, which ties
            // a drag to its own list.
            cellView.initDragHandler(item, getListView());
        }
        return cellView.getRoot();
    }

    private boolean isOrderDragEvent(Dragboard db) {
        return ManualSortHelper.isOrderDragEvent(db, getListView());
    }

    private void initDragDrop() {

        setOnDragDropped(event -> {
            // A drop on an empty row returns without marking the drop completed or consuming the
            // event.
            if(getItem() == null)
                return;

            Dragboard db = event.getDragboard();
            boolean dropped = false;
            if (isOrderDragEvent(db)) {
                // Restores the opacity that drag-entered lowered on this row.
                setOpacity(1.0);
                String draggedEntryId = db.getUrl();
                ObservableList<Entry> items = getListView().getItems();
                // Both indices are found by UUID in the current items, not from cell indices, and
                // are -1 when no item matches.
                int draggedIdx = IntStream.range(0, items.size()).filter(i -> draggedEntryId.equals(items.get(i).getUUID())).findFirst().orElse(-1);

                String entryId = getItem().getUUID();
                int thisIdx = IntStream.range(0, items.size()).filter(i -> entryId.equals(items.get(i).getUUID())).findFirst().orElse(-1);
                // Dropping onto another row removes the dragged item, then inserts it at the
                // target's index. In [A,B,C,D,E], E onto B gives [A,E,B,C,D], so it lands before
                // B. B onto E gives [A,C,D,E,B], so it lands after E.
                if(thisIdx != -1 && draggedIdx != -1 && thisIdx != draggedIdx) {
                    Entry draggedEntry = items.remove(draggedIdx);
                    items.add(thisIdx, draggedEntry);
                    getListView().getSelectionModel().clearSelection();
                    getListView().getSelectionModel().select(thisIdx);
                    dropped = true;
                    if (moveListener != null) {
                        moveListener.accept(draggedEntry, draggedIdx, thisIdx);
                    }
                }
            }

            // Reports completion only when an item actually moved.
            event.setDropCompleted(dropped);
            event.consume();
        });

        setOnDragOver(event -> {
            // Only order drags are accepted, as MOVE; other drags are consumed without being
            // accepted.
            if (isOrderDragEvent(event.getDragboard())) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        setOnDragEntered(event -> {
            // Dims the row under an order drag to 0.3 opacity, except the row of the entry being
            // dragged; drag-exited undoes it with the same test.
            if (isOrderDragEvent(event.getDragboard()) &&
                    getItem() != null &&
                    !event.getDragboard().getUrl().equals(this.getItem().getUUID())) {
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if (isOrderDragEvent(event.getDragboard()) &&
                    getItem() != null &&
                    !event.getDragboard().getUrl().equals(this.getItem().getUUID())) {
                setOpacity(1.0);
            }
        });

        setOnDragDone(DragEvent::consume);
    }

    /**
     * The listener receives (entry, oldIndex, newIndex) after the list has changed. The method
     * returns this for chaining.
     */
    public EntriesListCell setMoveListener(TriConsumer<Entry, Integer, Integer> moveListener) {
        this.moveListener = moveListener;
        return this;
    }
}
