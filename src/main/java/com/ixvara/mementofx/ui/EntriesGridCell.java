/*
 * ControlsFX grid cell that draws each Entry by building a new EntriesGridCellView. It passes
 * along the shared visibility options, the favorite flag from the observer and the thumbnail size
 * given at construction.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;

import javafx.scene.Node;

import org.controlsfx.control.GridCell;

public class EntriesGridCell extends GridCell<Entry> {

    private final EntriesListCellView.VisibleOptions visibleOptions;
    private final EntriesListCell.IFavoriteObserver favoriteObserver;
    private int size;

    public EntriesGridCell(EntriesListCellView.VisibleOptions visibleOptions,
                           EntriesListCell.IFavoriteObserver favoriteObserver, int size) {
        this.favoriteObserver = favoriteObserver;
        this.visibleOptions = visibleOptions;
        this.size = size;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);

        // Clearing the graphic keeps a reused cell from showing its previous entry; for any
        // non-empty update a new view is built.
        if(empty) {
            setGraphic(null);
        } else {
            setGraphic(createNodeFromEntry(item));
        }
    }

    private Node createNodeFromEntry(Entry item) {
        EntriesGridCellView cellView = new EntriesGridCellView(item, favoriteObserver.isFavorite(item), visibleOptions, size);
        return cellView.getRoot();
    }
}
