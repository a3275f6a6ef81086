/*
 * Shows a library's entries as a flat JavaFX list whose items are the entries list itself, so
 * selection, focus and order come straight from the ListView. onLoadEntries installs cells whose
 * display options are read from the first entry. A completed drag in a cell posts a
 * ChangeEntryOrderEvent with its from and to indexes.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

public class EntriesListView implements IEntriesView {
    ListView<Entry> entriesList = new ListView<>();
    LocalLibrary library;
    private LibraryAccessManager accessManager;

    public EntriesListView() {
        entriesList.setStyle("-fx-background-insets: 0;");
        entriesList.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.accessManager = accessManager;
        // The list is set as the items directly, so changes made to the entries list elsewhere
        // show up at once.
        entriesList.setItems(entries);
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        entriesList.setOnMouseClicked(event -> {
            // Opens the editor only when an entry is selected and the user can edit.
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library,  getSelectedEntry().get());
            }
        });
        return entriesList;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // Dragging is offered only under manual sort when the user may edit any entry.
        entriesList.setCellFactory(listView -> new EntriesListCell(new EntriesListCellView.VisibleOptions()
                .setThumb(isHaveListThumb())
                .setColor(isHaveListColor())
                .setEditableFields(getEditableFields())
                .setDraggable(library.getSortOptions().isSortManually() && accessManager.canEditAny().get()), contextMenu, entry -> favorites.contains(entry.getUUID()),
                        entry -> ModelUtils.countEntryComments(entry, comments)
        ).setMoveListener((entry, from, to) -> MementoApp.postEvent(new ChangeEntryOrderEvent(entry, from, to))));
    }

    /**
     * Options come from the first entry; an empty list gives no editable fields, no thumbnail and
     * no color.
     */
    private List<Integer> getEditableFields() {
        return entriesList.getItems().size() > 0 ? entriesList.getItems().get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb() {
        return entriesList.getItems().size() > 0 && entriesList.getItems().get(0).isHaveThumb();
    }

    private boolean isHaveListColor() {
        return entriesList.getItems().size() > 0 && entriesList.getItems().get(0).isHaveColor();
    }

    @Override
    public void refresh() {
        UIUtils.forceListRefreshOn(entriesList);
    }

    @Override
    public void refresh(Entry entry) {
        // Setting the entry back at its own index emits a replace change on the list, so its row
        // redraws. An entry not in the list is ignored.
        int index = entriesList.getItems().indexOf(entry);
        if (index >= 0) {
            entriesList.getItems().set(index, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        // The UUID is unused, and selection goes by index. Scrolling to the row before it keeps
        // one row visible above, e.g. index 5 scrolls to 4, while index 0 stays at 0.
        entriesList.getSelectionModel().select(index);
        entriesList.getFocusModel().focus(index);
        entriesList.scrollTo(Math.max(0, index - 1));
    }

    @Override
    public void clearSelection() {
        entriesList.getSelectionModel().clearSelection();
    }

    @Override
    public void selectAll() {
        entriesList.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return entriesList.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // Selection is read straight from the ListView's selection model, so no mirroring list is
        // kept.
        return entriesList.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return entriesList.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        entriesList.setVisible(visible);
    }

}
