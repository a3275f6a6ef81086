/*
 * Fills a table of related libraries where each row chooses the entry page that shows the relation
 * and whether the relation and its aggregation are visible. Every edit writes straight into the
 * given EntryPages object, so the caller sees the changes in pages without any save step. The page
 * column moves the library's uuid between pages and carries its hidden flags along. The two
 * checkbox columns add the uuid to, or remove it from, the current page's hide sets.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.VBox;

public class EditRelatedLibrariesOptionsController extends VBox {
    public TableView<LocalLibrary> relatedLibrariesTable;
    public TableColumn<LocalLibrary, String> libraryColumn;
    public TableColumn<LocalLibrary, EntryPages.EntryPage> pageColumn;
    public TableColumn<LocalLibrary, Boolean> relationVisible;
    public TableColumn<LocalLibrary, Boolean> aggregationVisible;

    public void init(EntryPages pages, List<LocalLibrary> relatedLibraries) {
        libraryColumn.setCellValueFactory((param) -> new ReadOnlyStringWrapper(param.getValue().getTitle()));

        // The property starts at the page that currently holds this library.
        pageColumn.setCellValueFactory((param) -> {
            SimpleObjectProperty<EntryPages.EntryPage> page =
                    new SimpleObjectProperty<>(pages.getPageForMasterLibrary(param.getValue().getUuid()));

            // When another page is picked in the combo, the uuid is removed from the old page and
            // added to the new one.
            page.addListener((observableValue, oldValue, newValue) -> {
                oldValue.removeMasterLibrary(param.getValue().getUuid());
                newValue.addMasterLibrary(param.getValue().getUuid());

                // A flag moves only if it was set. Example: a library hidden on page 1 and moved
                // to page 2 stays hidden on page 2, and page 1's set no longer lists it.
                if (oldValue._invisibleMasterLibraries.remove(param.getValue().getUuid())) {
                    newValue._invisibleMasterLibraries.add(param.getValue().getUuid());
                }
                if (oldValue._hideAggrMasterLibraries.remove(param.getValue().getUuid())) {
                    newValue._hideAggrMasterLibraries.add(param.getValue().getUuid());
                }
            });
            return page;

        });

        // Each row's combo offers every page, shown by title.
        pageColumn.setCellFactory(ComboBoxTableCell.forTableColumn(
                TextUtils.creteStringConverter(EntryPages.EntryPage::getTitle),
                FXCollections.observableArrayList(pages.getPages())));


        relationVisible.setCellValueFactory((param) -> {
            LocalLibrary library = param.getValue();
            // This page only decides the initial check state.
            EntryPages.EntryPage page = pages.getPageForMasterLibrary(library.getUuid());
            // The page is looked up again on each toggle, so a page changed later in the combo
            // column is followed by this listener.
            SimpleBooleanProperty visible = new SimpleBooleanProperty(!page._invisibleMasterLibraries.contains(param.getValue().getUuid()));

            // Checked removes the uuid from the invisible set; unchecked adds it.
            visible.addListener((observableValue, oldValue, newValue) -> {
                if (newValue) {
                    pages.getPageForMasterLibrary(library.getUuid())._invisibleMasterLibraries.remove(library.getUuid());
                } else {
                    pages.getPageForMasterLibrary(library.getUuid())._invisibleMasterLibraries.add(library.getUuid());
                }
            });
            return visible;
        });

        // The checkbox cell writes back into the property returned above, which fires the
        // listener.
        relationVisible.setCellFactory(CheckBoxTableCell.forTableColumn(relationVisible));

        // Same pattern as the relation column, using the set that hides aggregation for the master
        // library.
        aggregationVisible.setCellValueFactory((param) -> {
            LocalLibrary library = param.getValue();
            EntryPages.EntryPage page = pages.getPageForMasterLibrary(library.getUuid());
            SimpleBooleanProperty visible = new SimpleBooleanProperty(!page._hideAggrMasterLibraries.contains(param.getValue().getUuid()));

            visible.addListener((observableValue, oldValue, newValue) -> {
                if (newValue) {
                    pages.getPageForMasterLibrary(library.getUuid())._hideAggrMasterLibraries.remove(library.getUuid());
                } else {
                    pages.getPageForMasterLibrary(library.getUuid())._hideAggrMasterLibraries.add(library.getUuid());
                }
            });
            return visible;
        });

        aggregationVisible.setCellFactory(CheckBoxTableCell.forTableColumn(aggregationVisible));

        // Rows are a new observable copy of the given list.
        relatedLibrariesTable.setItems(FXCollections.observableArrayList(relatedLibraries));
    }
}
