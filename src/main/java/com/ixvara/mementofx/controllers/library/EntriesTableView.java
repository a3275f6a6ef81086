/*
 * Shows a library's entries in an editable, multi-select JavaFX table whose items are the entries
 * list passed to init. Each onLoadEntries rebuilds the columns from the fields the access manager
 * lets the user see and restores the library's saved sort order onto them. From then on, user
 * sorts are published as ChangeLibrarySortEvent and the table does not sort its own items. When
 * the library is sorted manually, a handle column is added and rows accept drag-and-drop
 * reordering that posts ChangeEntryOrderEvent. Column widths and visibility are read from and
 * written back to the library's integer options in the database.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.ui.table.ManualSortTableCell;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Pair;

public class EntriesTableView implements IEntriesView {
    private static final int DEFAULT_COLUMN_WIDTH = 160;

    public TableView<Entry> tableView = new TableView<>();
    private LibraryAccessManager accessManager;
    private LocalLibrary library;

    public EntriesTableView() {
        tableView.getStyleClass().add("entries_table");
        tableView.setVisible(false);
        tableView.setEditable(true);
        tableView.setTableMenuButtonVisible(true);
        TableUtils.disableColumnReorder(tableView);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.accessManager = accessManager;
        this.library = library;
        tableView.setItems(entries);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        return tableView;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // Columns follow the natural order of FieldTemplate, limited to the fields this user may
        // see.
        List<FieldTemplate> columnFields = accessManager.visibleFields(fields).values().stream().sorted().collect(Collectors.toList());
        // While columns and sort order are rebuilt, sort events are consumed without posting
        // anything, so restoring the saved sort doesn't echo back as a library change; the real
        // handler is installed afterwards.
        tableView.setOnSort(Event::consume);
        tableView.getColumns().clear();
        tableView.setContextMenu(contextMenu);

        // The manual-sort handle column goes first, ahead of the field columns.
        if (library.getSortOptions().isSortManually()) {
            tableView.getColumns().add(createManualSortColumn());
        }

        // Saved widths and visibility flags for this library are read once and shared by all new
        // columns.
        Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        columnFields.forEach(f -> tableView.getColumns().add(createColumn(f, options)));
        setSortsToColumns(fields);
        // Consuming the event stops the table from sorting its items itself; the new sort order is
        // published as a ChangeLibrarySortEvent instead.
        tableView.setOnSort(event -> {
            MementoApp.postEvent(new ChangeLibrarySortEvent(library.getUuid(), createSortsFromColumns()));
            event.consume();
        });
        tableView.setRowFactory(param -> {
            TableRow<Entry> row = new TableRow<>();
            // Checked as each row is created, so only rows made while manual sort is on get drag
            // handlers.
            if (library.getSortOptions().isSortManually()) {
                initDragDrop(row);
            }
            return row;
        });
    }

    /**
     * The dragboard URL is compared with entry UUIDs throughout, so it holds the UUID of the
     * dragged entry.
     */
    private void initDragDrop(TableRow<Entry> row) {
        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            // Only reorder drags recognized by ManualSortHelper are accepted, and only as a move.
            if (ManualSortHelper.isOrderDragEvent(db, tableView)){
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        row.setOnDragEntered(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView)) {
                // The row under the pointer is dimmed to 0.3 opacity while hovered, except the
                // dragged entry's own row; drag-exit sets it back to 1.
                if (row.getItem() != null && !event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                    row.setOpacity(0.3);
                }
            }
        });

        row.setOnDragExited(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView)) {
                if (row.getItem() != null && !event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                    row.setOpacity(1);
                }
            }
        });
        row.setOnDragDropped(event -> {
            // Dropping on an empty row returns without marking the drop completed.
            if (row.getItem() == null) {
                return;
            }

            Dragboard db = event.getDragboard();
            boolean dropped = false;

            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView)) {
                row.setOpacity(1);
                String draggedEntryId = db.getUrl();
                ObservableList<Entry> items = tableView.getItems();

                // Both positions are looked up by UUID in the current items list, not taken from
                // row indexes.
                int draggedIdx = IntStream.range(0, items.size()).filter(i -> draggedEntryId.equals(items.get(i).getUUID()))
                        .findFirst().orElse(-1);

                String entryId = row.getItem().getUUID();
                int thisIdx = IntStream.range(0, items.size()).filter(i -> entryId.equals(items.get(i).getUUID()))
                        .findFirst().orElse(-1);

                // Example of remove-then-insert: with items A,B,C,D, dragging A onto C gives
                // draggedIdx 0 and thisIdx 2. Removing A leaves B,C,D, and inserting at 2 gives
                // B,C,A,D. Dragging D onto B gives A,D,B,C.
                if (thisIdx != -1 && draggedIdx != -1 && thisIdx != draggedIdx) {
                    Entry draggedEntry = items.remove(draggedIdx);
                    items.add(thisIdx, draggedEntry);
                    // The moved entry ends at thisIdx and becomes the only selection; the event
                    // carries its old and new index.
                    tableView.getSelectionModel().clearAndSelect(thisIdx);
                    dropped = true;
                    MementoApp.postEvent(new ChangeEntryOrderEvent(draggedEntry, draggedIdx, thisIdx));
                }
            }
            event.setDropCompleted(dropped);

            event.consume();
        });
        row.setOnDragDone(Event::consume);
    }

    /**
     * Narrow, unsortable column whose cells get the entry UUID as their value; it has no user data
     * and never enters the sort order that createSortsFromColumns reads.
     */
    private TableColumn<Entry, ?> createManualSortColumn() {
        TableColumn<Entry, String> column = new TableColumn<>();
        column.setCellFactory(param -> new ManualSortTableCell());
        column.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getUUID()));
        column.setPrefWidth(38);
        column.setSortable(false);
        return column;
    }

    private void setSortsToColumns(Map<String, FieldTemplate> fields) {
        tableView.getSortOrder().clear();
        // Each saved pair maps a field UUID to a direction. Pairs whose field is unknown or has no
        // column, for instance a field hidden from this user, are skipped. Any value other than
        // SORT_ASC is read as descending.
        library.getSortOptions().getSort().forEach(s -> {
            FieldTemplate sortField = fields.get(s.getKey());
            if (sortField != null) {
                findColumnByTemplate(sortField).ifPresent(c -> {
                    c.setSortType(s.getValue() == SortOptions.SORT_ASC ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
                    tableView.getSortOrder().add(c);
                });
            }
        });
    }

    private SortOptions createSortsFromColumns() {
        SortOptions sortOptions = new SortOptions();
        // Builds the pairs in the table's current sort-order sequence; every sorted column is a
        // field column whose user data is its FieldTemplate.
        tableView.getSortOrder().forEach(c -> sortOptions.getSort().add(new Pair<>(((FieldTemplate) c.getUserData()).getUuid(), c.getSortType() == TableColumn.SortType.ASCENDING ? SortOptions.SORT_ASC : SortOptions.SORT_DESC)));
        return sortOptions;
    }

    private Optional<TableColumn<Entry, ?>> findColumnByTemplate(FieldTemplate template) {
        // Columns whose user data is not a FieldTemplate are skipped. The manual-sort
        // column has no user data.
        return tableView.getColumns().stream()
                .filter(c -> c.getUserData() instanceof FieldTemplate && ((FieldTemplate) c.getUserData()).getUuid().equals(template.getUuid()))
                .findFirst();
    }

    private TableColumn<Entry, ?> createColumn(FieldTemplate field, Map<String, Integer> options) {
        TableColumn<Entry, ?> column = field.getController().createTableColumn(field, library);

        // Editable only when the user can edit and this field is editable; the field check depends
        // on nothing observable, so only changes to canEdit re-evaluate the binding.
        column.editableProperty().bind(accessManager.canEdit().and(Bindings.createBooleanBinding(() -> accessManager.isFieldEditable(field))));
        // Option keys end with the field UUID; width defaults to 160, and visibility defaults to 1
        // (shown), with 0 meaning hidden.
        column.setPrefWidth(options.getOrDefault("table_column_width_" + field.getUuid(), DEFAULT_COLUMN_WIDTH));
        column.setVisible(options.getOrDefault("table_column_visibly_" + field.getUuid(), 1) == 1);
        column.widthProperty().addListener((observable, oldValue, newValue) -> saveTableColumnWidth(field, newValue));
        // Added after setVisible, so restoring the saved flag doesn't trigger a save of the same
        // value.
        column.visibleProperty().addListener((observable, oldValue, newValue) -> saveTableColumnVisibility(field, newValue));
        // User data links the column back to its field for sort lookup and sort saving.
        column.setUserData(field);
        // Sortability comes from the field's controller.
        column.setSortable(field.getController().isSorted());
        return column;
    }

    private void saveTableColumnVisibility(FieldTemplate field, boolean visible) {
        Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        options.put("table_column_visibly_" + field.getUuid(), visible ? 1 : 0);
        Database.DB.commit();
    }

    /**
     * Runs on every width change, including each step of a column resize drag; it saves through
     * lateCommit, while visibility changes use commit.
     */
    private void saveTableColumnWidth(FieldTemplate field, Number newValue) {
        Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        options.put("table_column_width_" + field.getUuid(), newValue.intValue());
        Database.DB.lateCommit();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void refresh(Entry entry) {
        // Setting the same entry back at its index fires a replace change so the row redraws;
        // entries not in the list are ignored.
        int row = tableView.getItems().indexOf(entry);
        if (row != -1) {
            tableView.getItems().set(row, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        tableView.getSelectionModel().select(index);
        tableView.getFocusModel().focus(index);
        // Scrolls so the row above the selection stays in view; for index 0 it scrolls to 0.
        tableView.scrollTo(Math.max(0, index - 1));
    }

    @Override
    public void selectAll() {
        tableView.getSelectionModel().selectAll();
    }

    @Override
    public void clearSelection() {
        tableView.getSelectionModel().clearSelection();
    }

    @Override
    public BooleanProperty visible() {
        return tableView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // Selection comes straight from the table's selection model, so it follows user clicks as
        // well as select.
        return tableView.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return tableView.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        tableView.setVisible(visible);
    }
}
