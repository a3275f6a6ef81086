/*
 * Toolbar for the selected entry's actions. init binds each button's enabled and visible state to
 * the library's create, edit and delete permissions, the selected entry's status and the favorite
 * flag, then sets up the print buttons. It returns this for chaining. Click handlers are installed
 * separately through the set…Callback methods, and script action buttons are added and cleared
 * from outside.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class EntryActionToolbarController extends ToolBar implements Initializable {

    public HBox entryScriptActions;

    public Button editEntryButton;
    public Button deleteEntryButton;
    public Button restoreEntryButton;
    public Button copyEntryButton;

    public Button addFavEntryButton;
    public Button removeFavEntryButton;

    public Button printButton;
    public MenuButton printButtonMenu;

    /**
     * Removes every button added through addScriptActionButton.
     */
    public void clearActions(){
        entryScriptActions.getChildren().clear();
    }

    public void addScriptActionButton(Button actionButton){
        entryScriptActions.getChildren().add(actionButton);
    }

    public EntryActionToolbarController init(LocalLibrary library, LibraryAccessManager libraryAccessManager,
                                             ReadOnlyObjectProperty<Entry> selectedEntry,
                                             BooleanBinding favorite){
        editEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        deleteEntryButton.disableProperty().bind(libraryAccessManager.canDelete().not());
        // Tying managed to visible makes a hidden button take no space in the toolbar.
        restoreEntryButton.managedProperty().bind(restoreEntryButton.visibleProperty());
        restoreEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        // restore is shown only for entries with status 1
        restoreEntryButton.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> selectedEntry.getValue()!=null && selectedEntry.getValue().getStatus()==EntryModel3.STATUS_TRASH, selectedEntry));
        // Copying an entry counts as creating, so it follows the create permission.
        copyEntryButton.disableProperty().bind(libraryAccessManager.canCreate().not());

        // Exactly one of add and remove favorite is visible at a time, and the hidden one takes no
        // space.
        addFavEntryButton.managedProperty().bind(addFavEntryButton.visibleProperty());
        removeFavEntryButton.managedProperty().bind(removeFavEntryButton.visibleProperty());
        addFavEntryButton.visibleProperty().bind(favorite.not());
        removeFavEntryButton.visibleProperty().bind(favorite);

        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        // The menu variant is shown exactly when the plain print button is hidden.
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());
        optionReportButton(library, selectedEntry);
        return this;
    }

    public void optionReportButton(LocalLibrary library, ReadOnlyObjectProperty<Entry> selectedEntry){
        // The listener below clears and refills this same list object rather than replacing it, so
        // it always holds zero or one entry, the current selection.
        List<Entry> selectedEntryList = new ArrayList<>();
        if (selectedEntry.get()!=null)selectedEntryList.add(selectedEntry.get());
        selectedEntry.addListener((observable, oldValue, newValue) -> {
            selectedEntryList.clear();
            if (newValue!=null) selectedEntryList.add(newValue);
        });
        // Receives the live list, not a snapshot of the selection.
        ReportTemplatesStorage.optionMenuButtons(library, selectedEntryList, printButton, printButtonMenu);
    }

    /**
     * Each setter replaces any handler set before on that button.
     */
    public void setEditCallback(EventHandler<ActionEvent> callback){
        editEntryButton.setOnAction(callback);
    }

    public void setCopyCallback(EventHandler<ActionEvent> callback){
        copyEntryButton.setOnAction(callback);
    }

    public void setDeleteCallback(EventHandler<ActionEvent> callback){
        deleteEntryButton.setOnAction(callback);
    }

    public void setRestoreCallback(EventHandler<ActionEvent> callback){
        restoreEntryButton.setOnAction(callback);
    }

    public void setAddToFavoriteCallback(EventHandler<ActionEvent> callback){
        addFavEntryButton.setOnAction(callback);
    }

    public void setRemoveFromFavoriteCallback(EventHandler<ActionEvent> callback){
        removeFavEntryButton.setOnAction(callback);
    }

    /**
     * Nothing is done here; all wiring waits for init, which needs the library, access manager and
     * selection.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }
}
