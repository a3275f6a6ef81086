/*
 * Contract shared by the list, group, table, map and calendar entry views. A view is set up with
 * init, filled or rebuilt by onLoadEntries, and driven through selection, refresh and visibility
 * calls. Defaults make field setup, state saving, filter changes and menu customization optional.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

public interface IEntriesView {
    /**
     * Returns the node to place in the scene; the entries list given here is the one the view
     * shows.
     */
    Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager);

    default void onSetupFields(Map<String, FieldTemplate> fields){};

    void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments);

    void refresh();

    void refresh(Entry entry);

    void select(int index, String entryUUID);

    void selectAll();

    void clearSelection();

    BooleanProperty visible();

    ReadOnlyObjectProperty<Entry> getSelectedEntry();

    ObservableList<Entry> getSelectedEntries();

    /**
     * A null result by default means the view has no state to keep; onRestoreState ignores
     * whatever it gets.
     */
    default Object onSaveState(){ return null; }

    default void onRestoreState(Object data){ }

    void setVisible(boolean visible);

    /**
     * No-op by default; the map view uses it to refit its viewport after filtering.
     */
    default void onChangeStatusFilter(){};

    default void customizeViewMainMenu(Menu viewMenu){};
}
