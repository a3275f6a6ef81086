/*
 * Entries list builder that renders rows with LinkEntriesListCell and makes rows taller to fit the
 * attribute lines.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.AttributeSource;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public class LinkedEntriesListViewBuilder extends EntriesListViewBuilder {
    private AttributeSource attributesSource;

    public LinkedEntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager, AttributeSource attributesSource) {
        super(libUUID, maxRows, accessManager);

        this.attributesSource = attributesSource;
        // Each attribute adds 18 px to the base row; for example, 2 attributes give 94 px. Set in
        // the constructor, it is in place before build() binds the list height.
        setItemHeight(58 + attributesSource.countAttributes() * 18);
    }

    @Override
    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        return l -> new LinkEntriesListCell(l, createVisibleOptions(), createContextMenu(), attributesSource);
    }
}
