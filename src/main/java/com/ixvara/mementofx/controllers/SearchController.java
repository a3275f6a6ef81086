/*
 * Provides the global search view. Each edit of the query runs the search service, and a
 * successful result fills the list and an index map from entry UUID to list position. Selecting a
 * result builds a view layout for it in the side container. Double-click or the edit menu item
 * opens the entry for editing when access allows. A check combo box holds an all-libraries item at
 * index 0 followed by the enabled libraries; its listener keeps "all" and specific libraries
 * exclusive of each other and reruns the search. Entry change events replace results in place
 * through the index map.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;

public class SearchController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {

    @FXML
    VBox toolbarContent;

    @FXML
    CheckComboBox<Object> librariesFilter;

    @FXML
    AnchorPane entryContainer;

    @FXML
    ListView<Entry> resultList;

    @FXML
    TextField queryField;

    private MainController mainController;

    private SearchService searchService;

    private EntryLayoutBuilder entryLayoutBuilder;
    private Map<String, Integer> entriesIndexMap;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // setFilterAll matches the initial check of index 0 made below, so searches cover all
        // libraries from the start.
        searchService = new SearchService();
        searchService.setFilterAll();
        searchService.setOnSucceeded(this::onSeachResult);

        queryField.textProperty().addListener((observable, oldValue, newValue) -> {
            searchService.search(newValue);
        });

        // Each cell gets its own context menu with show-in-library and edit items, and marks
        // entries that appear in their library's favorites.
        resultList.setCellFactory(listView -> new EntriesListCell(
                new EntriesListCellView.VisibleOptions().setPlaceIcon(true),
                new ContextMenu(createEntryControlMenuItems()),
                entry -> Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID()), null));

        resultList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));
        resultList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getSelectedItem() != null){
                editSelected();
            }
        });

        librariesFilter.getItems().add(CommonStrings.getString("search.all_libraries"));
        librariesFilter.getItems().addAll(Database.DB.listEnabledLibraries());

        // Index 0 is checked before the listener is added, so this initial check triggers no
        // handler or search.
        librariesFilter.getCheckModel().check(0);
        librariesFilter.getCheckModel().getCheckedIndices().addListener(this::librariesFilterChanged);
    }


    /**
     * Set while this class changes checks itself, so the check events that causes are not handled
     * a second time.
     */
    private boolean ignoreFilterChangeEvents = false;

    private void librariesFilterChanged(ListChangeListener.Change change) {
        if (ignoreFilterChangeEvents){
            return;
        }
        ignoreFilterChangeEvents = true;
        // If a change checks the all-libraries item, every other check is cleared. Otherwise the
        // all item is unchecked and the filter becomes the UUIDs of the checked libraries. For
        // example, with All checked, checking one library unchecks All and filters to that
        // library. The search then reruns with the current query.
        while (change.next()){
            if (change.getAddedSubList().contains(0)){
                librariesFilter.getCheckModel().clearChecks();
                librariesFilter.getCheckModel().check(0);
                searchService.setFilterAll();
            }else{
                librariesFilter.getCheckModel().clearCheck(0);
                searchService.setFilter(getSelectedFilterLibraries());
            }
        }
        searchService.search(queryField.getText());
        ignoreFilterChangeEvents = false;
    }

    private Set<String> getSelectedFilterLibraries() {
        return librariesFilter.getCheckModel().getCheckedItems().stream()
                .filter(i -> i instanceof LocalLibrary).map(l -> (LocalLibrary)l).map(LocalLibrary::getUuid).collect(Collectors.toSet());
    }

    /**
     * Checks only the matching library and filters to its UUID. The flag stops
     * librariesFilterChanged from reacting, so no search is run here.
     */
    public void setFilterLibrary(String libUUID) {
        ignoreFilterChangeEvents = true;
        librariesFilter.getCheckModel().clearChecks();
        librariesFilter.getItems().stream().filter(i -> i instanceof LocalLibrary).map(l -> (LocalLibrary)l).filter(l -> l.getUuid().equals(libUUID))
                .forEach(l -> librariesFilter.getCheckModel().check(l));
        searchService.setFilter(Collections.singleton(libUUID));
        ignoreFilterChangeEvents = false;
    }

    /**
     * Opens the editor only when the access manager grants edit rights for this library and entry.
     */
    private void editSelected() {
        Entry entry = getSelectedItem();
        LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        LibraryAccessManager lam = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        if (lam.canEdit().get())
            MementoApp.app.openEditEntry(library, entry);
    }

    /**
     * Ignored until the first search result builds the map, and for entries that are not in the
     * current results.
     */
    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e){
        if (entriesIndexMap == null)
            return;
        Integer index = entriesIndexMap.get(e.getEntry().getUUID());
        if (index != null)
            resultList.getItems().set(index, e.getEntry());
    }

    /**
     * The builder is given a callback that rebuilds the view for the same entry.
     */
    private void openViewEntry(Entry entry){
        if (entry == null){
            entryContainer.getChildren().clear();
        }else{
            entryLayoutBuilder = new EntryLayoutBuilder(Database.DB.libraries().get(entry.getLibUUID()),
                    new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(entry), "view_entry_layout_type");
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }


    /**
     * When the service reports itself cancelled, the result is dropped and the service is reset
     * and started again. reset is needed because a Service can only start from the READY state.
     */
    private void onSeachResult(WorkerStateEvent workerStateEvent) {
        if (searchService.isCanceled()){
            searchService.reset();
            searchService.start();
        }else{
            resultList.getItems().setAll(searchService.getValue());
            entriesIndexMap = ModelUtils.createIndexMap(searchService.getValue());
        }
    }

    /**
     * Both items are disabled unless exactly one result is selected. Each call builds new items,
     * so every cell's context menu and the main menu get separate instances.
     */
    private MenuItem[] createEntryControlMenuItems() {
        return new MenuItem[]{
                UIUtils.createMenuItem("entry.show_in_library", null,
                        ent -> mainController.showEntry(getSelectedItem()),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),

                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        ent -> editSelected(),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null)
        };
    }

    /**
     * Adds the same show-in-library and edit actions to the application's Edit menu while this
     * view customizes it.
     */
    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());
    }

    private Entry getSelectedItem() {
        return resultList.getSelectionModel().getSelectedItem();
    }

    /**
     * call on create parent control
     * @param mainController parent controller
     */
    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
}
