/*
 * One row in a recent-libraries list. init fills in the title and a 46-pixel icon from the
 * LocalLibrary and stores the library and the MainController that both action handlers use later.
 * init must run before either handler, because both dereference those stored fields.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class RecentLibraryItemController extends HBox {
    public ImageView icon;
    public Label title;
    public Hyperlink addEntry;

    private LocalLibrary library;
    private MainController mainController;

    public void init(LocalLibrary library, MainController mainController) {
        title.setText(library.getTitle());
        icon.setImage(LibraryIconLoader.GET.loadIconById(library.getIconId(), 46));
        this.library = library;
        this.mainController = mainController;

        // The access manager is built with an empty list and its create permission is read once,
        // so later permission changes do not update the link's visibility.
        addEntry.setVisible(new LibraryAccessManager(library, FXCollections.emptyObservableList()).canCreate().get());
    }

    public void openLibrary(ActionEvent actionEvent) {
        mainController.showLibrary(library.getUuid());
    }

    public void onAddEntry(ActionEvent actionEvent) {
        // The library is shown in the main window first, then the edit window opens with a blank
        // entry built from the library's fields.
        mainController.showLibrary(library.getUuid());
        MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
    }
}
