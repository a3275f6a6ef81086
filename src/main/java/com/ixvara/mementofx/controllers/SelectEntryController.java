/*
 * A dialog panel that shows the entries of one library, lets the user pick one or more, and then
 * closes its window so the caller can read the choice from getSelectedEntries. Both the full load
 * and the text search report through showEntries, which applies the optional selection filter
 * before filling the list. A choice is made by double click, by the OK button, or by an event on
 * the app event bus saying that a new entry was created in the same library. setLibrary must run
 * before the query field is cleared, since clearing it restarts the load service that setLibrary
 * creates.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

/**
 * Select entry or entries panel
 */
public class SelectEntryController extends BorderPane implements Initializable {
    public Button createButton;
    @FXML
    Button okButton;
    private LoadEntriesService loadEntriesService;
    private SearchService searchService = new SearchService();

    @FXML
    ListView<Entry> entriesList;
    @FXML
    TextField queryField;

    private LocalLibrary library;
    private Predicate<Entry> selectionFilter;
    private List<Entry> selectedEntries;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        entriesList.setCellFactory(l -> new EntriesListCell(new EntriesListCellView.VisibleOptions(), null, entry -> false, null));
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The list is hidden while it has no items, including when the selection filter removes
        // every loaded entry.
        entriesList.visibleProperty().bind(Bindings.size(entriesList.getItems()).isNotEqualTo(0));
        queryField.textProperty().addListener((observable, oldValue, newValue) -> {
            // An empty query goes back to the full library listing; any other text runs a search
            // limited to this library by the filter set in setLibrary.
            if (StringUtils.isEmpty(newValue)) {
                loadEntriesService.restart();
            } else {
                searchService.search(newValue);
            }
        });
        // OK stays disabled until at least one item is selected.
        okButton.disableProperty().bind(Bindings.size(entriesList.getSelectionModel().getSelectedItems()).isEqualTo(0));
        entriesList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                // A double click returns only the single selected item, even in multiple selection
                // mode, and closes at once.
                if (entriesList.getSelectionModel().getSelectedItem() != null) {
                    selectedEntries = Collections.singletonList(entriesList.getSelectionModel().getSelectedItem());
                    close();
                }
            }
        });
        // Registers this controller so the @Handler method below receives ChangeEntryEvent.
        MementoApp.app.getEventBus().subscribe(this);
    }

    public void setLibrary(LocalLibrary library) {
        this.library = library;
        // The initial load uses the library's own sort options, and its success handler is
        // attached before start so the first result is shown.
        loadEntriesService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), null);
        loadEntriesService.setOnSucceeded(this::onLoadEntries);
        loadEntriesService.start();
        searchService.setFilter(Collections.singleton(library.getUuid()));
        searchService.setOnSucceeded(this::onSearchEntries);

        LibraryAccessManager lac = LibraryAccessManager.get(library.getUuid());
        // setManaged follows visibility, so a hidden create button also takes no space in the
        // layout.
        createButton.setVisible(lac.canCreate().get());
        createButton.setManaged(createButton.isVisible());
    }

    public void setSelectionFilter(Predicate<Entry> selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    public void setSelectionMode(boolean multiple) {
        entriesList.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    private void onSearchEntries(WorkerStateEvent workerStateEvent) {
        showEntries(searchService.getValue());
    }

    private void onLoadEntries(WorkerStateEvent workerStateEvent) {
        showEntries(loadEntriesService.getValue().getEntries());
    }

    private void showEntries(List<Entry> entries) {
        // A null filter shows every entry; otherwise only entries that pass the predicate are
        // kept, for search and load results alike.
        entriesList.getItems().setAll(selectionFilter == null ? entries : entries.stream().filter(selectionFilter).collect(Collectors.toList()));
    }

    public void onCancel(ActionEvent actionEvent) {
        this.close();
    }

    private void close() {
        ((Stage) entriesList.getScene().getWindow()).close();
    }

    public void onSelect(ActionEvent actionEvent) {
        selectedEntries = entriesList.getSelectionModel().getSelectedItems();
        close();
    }

    /**
     * Stays null if the window was closed with Cancel, since only the double click, OK and new
     * entry paths assign it.
     */
    public List<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    public void createEntry(ActionEvent actionEvent) {
        // Opens the editor on an empty entry built from this library's fields; if a new entry
        // event for this library comes back, onChangeEntryEvent selects it and closes.
        MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Only entries that are new and belong to this panel's library end the dialog; edits to
        // existing entries are ignored.
        if (e.isNewEntry() && e.getEntry().getLibUUID().equals(library.getUuid())) {
            selectedEntries = Collections.singletonList(e.getEntry());
            close();
        }
    }
}
