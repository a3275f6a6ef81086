/*
 * Shows the values that occur more than once in a library and lets the user filter the library by
 * one of them. The caller fills the observable list from getNonUniqueFields, and bindings then
 * show or hide the panes based on that list and on whether the values pane is expanded. Selecting
 * a value posts a quick-filter event for the library, and collapsing the pane posts a null filter
 * to clear it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.filters.LibraryFilterByName;
import com.ixvara.mementofx.ui.NonUniqueValueListCell;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class NonUniqueEntriesController extends VBox {
    public TitledPane nonUniqueValuesPane;
    public ListView<LoadEntriesService.NonUniqueField> nonUniqueValuesPaneList;
    public HBox messagePane;
    /**
     * This list is shared with the list view and decides whether the outer pane is visible.
     */
    private ObservableList<LoadEntriesService.NonUniqueField> nonUniqueFields = FXCollections.observableArrayList();
    private String libUUID;

    public void init(VBox nonUniquePane, String libUUID) {
        this.libUUID = libUUID;
        // The outer pane is shown and takes up layout space only while at least one non-unique
        // value exists.
        nonUniquePane.visibleProperty().bind(Bindings.isNotEmpty(nonUniqueFields));
        nonUniquePane.managedProperty().bind(nonUniquePane.visibleProperty());

        // The values pane is visible only while expanded, so collapsing it hides it and shows the
        // message pane in its place.
        nonUniqueValuesPane.visibleProperty().bind(nonUniqueValuesPane.expandedProperty());
        nonUniqueValuesPane.managedProperty().bind(nonUniqueValuesPane.visibleProperty());

        messagePane.visibleProperty().bind(nonUniqueValuesPane.visibleProperty().not());
        messagePane.managedProperty().bind(messagePane.visibleProperty());

        nonUniqueValuesPaneList.setCellFactory(param -> new NonUniqueValueListCell());
        nonUniqueValuesPaneList.setItems(nonUniqueFields);

        // Only a non-null selection posts a filter; clearing the selection leaves the current
        // filter in place.
        nonUniqueValuesPaneList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                MementoApp.postEvent(new SetLibraryQuickFilterEvent(createFilterByNonUniqueValue(newValue), libUUID));
            }
        });
        nonUniqueValuesPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                MementoApp.postEvent(new SetLibraryQuickFilterEvent(null, libUUID));
            }
        });
    }

    private ILibraryFilter createFilterByNonUniqueValue(LoadEntriesService.NonUniqueField nonUniqueField) {
        // The field id "name" uses a filter on the entry name; every other field gets a one-item
        // AND group that tests exact string equality on that field's value.
        if (nonUniqueField.getField().getUuid().equals("name")) {
            return new LibraryFilterByName(nonUniqueField.getValue());
        }

        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND);
        group.getChilds().add(new LibraryFilter.FilterItem(
                nonUniqueField.getField().getUuid(),
                field -> nonUniqueField.getValue().equals(field.getStringValue())));
        // The filter gets a fresh id and a title such as "City: Paris", built from the field title
        // and the value.
        return new LibraryFilter(MyUUIDGenerator.generate(), nonUniqueField.getField().getTitle() + ": " +nonUniqueField.getValue(), group);
    }

    public ObservableList<LoadEntriesService.NonUniqueField> getNonUniqueFields() {
        return nonUniqueFields;
    }

    /**
     * Only expands the pane; collapsing happens through the TitledPane itself, and that fires the
     * listener that clears the filter.
     */
    public void onShowHideNonUniqueValues(ActionEvent actionEvent) {
        nonUniqueValuesPane.setExpanded(true);
    }
}
