/*
 * Tree cell for a grouped entries view that draws two kinds of rows. Entry rows use
 * EntriesListCellView and the shared context menu; group rows show the group value and any
 * aggregation labels. When the visible options are draggable, entry rows also accept order drags.
 * A drop moves the dragged entry's tree item to the target's position among the same parent's
 * children and reports the move through the move listener. The dragged entry is identified by the
 * UUID carried in the dragboard URL.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.resources.CommonStrings;

import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class EntriesTreeCell extends TreeCell<Object> {
    private ContextMenu contextMenu;
    private EntriesListCell.IFavoriteObserver favoriteObserver;
    private EntriesListCell.ICommentCountObserver commentCountObserver;
    private EntriesListCellView.VisibleOptions visibleOptions;
    private BiConsumer<Entry, String> moveListener; //entry, target entry id

    public EntriesTreeCell(ContextMenu contextMenu, EntriesListCell.IFavoriteObserver favoriteObserver, EntriesListCell.ICommentCountObserver commentCountObserver, EntriesListCellView.VisibleOptions visibleOptions) {
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.commentCountObserver = commentCountObserver;
        this.visibleOptions = visibleOptions;

        // Handlers are attached once per cell at construction, so this choice cannot change later.
        if (visibleOptions.draggable) {
            initDragDrop();
        }
    }

    private void initDragDrop() {
        setOnDragDropped(event -> {
            // Drops on group rows or empty cells return early, without reporting completion or
            // consuming the event.
            if (!(getItem() instanceof Entry)) {
                return;
            }

            Dragboard db = event.getDragboard();
            boolean dropped = false;
            if(isOrderDragEvent(db)){
                // Restores the opacity that drag-entered lowered on this cell.
                setOpacity(1);
                String draggedEntryId = db.getUrl();

                // Only siblings under the same parent are searched. An entry dragged from another
                // group is not found, and nothing moves.
                ObservableList<TreeItem<Object>> neighborhood = getTreeItem().getParent().getChildren();
                int draggedIdx = IntStream.range(0, neighborhood.size())
                    .filter(i -> neighborhood.get(i).getValue() instanceof Entry && draggedEntryId.equals(((Entry) neighborhood.get(i).getValue()).getUUID()))
                    .findFirst()
                    .orElse(-1);

                String entryId = ((Entry) getItem()).getUUID();

                int thisIdx = IntStream.range(0, neighborhood.size())
                    .filter(i -> neighborhood.get(i).getValue() instanceof Entry && entryId.equals(((Entry) neighborhood.get(i).getValue()).getUUID()))
                    .findFirst()
                    .orElse(-1);

                // Example: for siblings [A,B,C], dropping A on C removes index 0 and inserts at 2,
                // giving [B,C,A]. Dropping C on A removes index 2 and inserts at 0, giving
                // [C,A,B].
                if (thisIdx != -1 && draggedIdx != -1 && thisIdx != draggedIdx) {
                    TreeItem<Object> draggedEntryTreeItem = neighborhood.remove(draggedIdx);
                    neighborhood.add(thisIdx, draggedEntryTreeItem);

                    // Clearing first leaves the moved entry as the only selected item.
                    getTreeView().getSelectionModel().clearSelection();
                    getTreeView().getSelectionModel().select(draggedEntryTreeItem);

                    dropped = true;
                    if (moveListener != null) {
                        moveListener.accept(((Entry) draggedEntryTreeItem.getValue()), entryId);
                    }
                }
            }

            // Reports false for non-order drags, for dropping an entry on itself, and for entries
            // not found among the siblings.
            event.setDropCompleted(dropped);
            event.consume();
        });
        setOnDragOver(event -> {
            if(isOrderDragEvent(event.getDragboard())){
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        setOnDragEntered(event -> {
            Object item = getItem();
            // Dims only a target that differs from the dragged entry, so the entry being dragged
            // keeps full opacity.
            if (isOrderDragEvent(event.getDragboard()) && item instanceof Entry &&
                !event.getDragboard().getUrl().equals(((Entry) item).getUUID())
            ) {
                setOpacity(0.3);
            }
        });
        setOnDragExited(event -> {
            Object item = getItem();
            if (isOrderDragEvent(event.getDragboard()) && item instanceof Entry &&
                !event.getDragboard().getUrl().equals(((Entry) item).getUUID())
            ) {
                setOpacity(1);
            }
        });
        setOnDragDone(Event::consume);
    }

    private boolean isOrderDragEvent(Dragboard db) {
        return ManualSortHelper.isOrderDragEvent(db, getTreeView());
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);

        // A non-empty cell with a null value shows the localized "empty" text; an empty cell shows
        // nothing.
        if (item == null) {
            setContextMenu(null);
            setGraphic(null);
            setText(empty ? null : CommonStrings.getString("empty"));
            return;
        }

        if (item instanceof Entry) {
            Entry entry = (Entry) item;
            // A new view is built on every update. favoriteObserver is called directly, so it must
            // not be null, while commentCountObserver may be null.
            EntriesListCellView cellView = new EntriesListCellView(entry, visibleOptions,
                    favoriteObserver.isFavorite(entry),
                    commentCountObserver != null ? commentCountObserver.getCountComments(entry): null);

            if (visibleOptions.draggable) {
                cellView.initDragHandler(entry, getTreeView());
            }

            setGraphic(cellView.getRoot());
            setText(null);
            setContextMenu(contextMenu);
        }
        else if (item instanceof EntriesGroupView.GroupValueItem) {
            setGraphic(null);

            EntriesGroupView.GroupValueItem group = (EntriesGroupView.GroupValueItem) item;
            String groupTitle = group.value;
            // A blank group value is shown with the localized "empty" text.
            if (StringUtils.isBlank(groupTitle)) {
                groupTitle = CommonStrings.getString("empty");
            }

            // With aggregations, the row shows a 15px title above a wrapping row with one label
            // per aggregation string. Without them, it shows plain text.
            if (group.aggregation.size()>0){
                Label groupTitleLabel = new Label(groupTitle);
                groupTitleLabel.setStyle("-fx-font-size:15");
                VBox vBox = new VBox(5, groupTitleLabel);
                vBox.setPrefWidth(250);

                FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5.0, 5.0);
                flowPane.getChildren().setAll(group.aggregation.stream().map(s -> new Label(s)).collect(Collectors.toList()));
                vBox.getChildren().add(flowPane);

                setGraphic(vBox);
                setText(null);
            } else {
                setText(groupTitle);
            }
            // Group rows never get a context menu.
            setContextMenu(null);
        }
    }

    public EntriesTreeCell setMoveListener(BiConsumer<Entry, String> moveListener) {
        this.moveListener = moveListener;
        return this;
    }
}
