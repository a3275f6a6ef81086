/*
 * Shows one library group as a titled grid of library tiles. init fills the grid with the given
 * descriptors at a fixed cell size and sets the title. Each tile shows a 48-pixel icon above the
 * library title, and clicking the tile asks the main controller to open that library by its UUID.
 * setMainController must be called before any click, because the click handler reads
 * mainController at that moment.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public class LibrariesGroupController extends BorderPane implements MainController.IMainControllerChildren {

    public GridView<LibraryDescriptor3> libsGridView;

    /**
     * Width and height of a cell in pixels. Beyond the 48-pixel icon, this leaves 26 pixels for
     * the 5-pixel gap and the title.
     */
    private final static int LIBRARY_ICON_CELL_SIZE = 74;

    public Label groupTitle;

    public MainController mainController;

    public void init(LibrariesGroupModel3 group, List<LibraryDescriptor3> libraries) {
        libsGridView.setItems(FXCollections.observableArrayList(libraries));
        libsGridView.setCellFactory(param -> new LibraryGridCell());
        libsGridView.setCellHeight(LIBRARY_ICON_CELL_SIZE);
        libsGridView.setCellWidth(LIBRARY_ICON_CELL_SIZE);

        initGroup(group);
    }

    /**
     * Only updates the title; the grid items stay as init set them.
     */
    public void initGroup(LibrariesGroupModel3 group) {
        groupTitle.setText(group.getTitle());
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    private class LibraryGridCell extends GridCell<LibraryDescriptor3> {
        @Override
        protected void updateItem(LibraryDescriptor3 item, boolean empty) {
            // Cells are reused, so each call builds a new graphic for the new item or clears it
            // when the cell is empty.
            super.updateItem(item, empty);

            if (empty) {
                setGraphic(null);
            } else {
                ImageView icon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(item, 48));
                icon.setFitWidth(48);
                icon.setFitHeight(48);

                Label title = new Label(item.mModel.mTitle);
                title.setLabelFor(icon);

                VBox vBox = new VBox(5, icon, title);
                vBox.setAlignment(Pos.CENTER);
                vBox.setCursor(Cursor.HAND);

                setGraphic(vBox);

                // The handler captures this item, so clicking a reused cell opens whatever library
                // it shows now.
                setOnMouseClicked(event -> mainController.showLibrary(item.mModel.mUUID));
            }
        }
    }
}
