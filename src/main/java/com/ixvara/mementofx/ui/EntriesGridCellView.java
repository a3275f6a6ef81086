/*
 * Builds one grid tile by loading FXML with this object as controller, then fills in the title,
 * favorite star, hint, thumbnail and action buttons from a single entry. The @FXML fields stay
 * null until load() returns, so every fill step must come after it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EntriesGridCellView extends EntriesCellBase {

    @FXML
    VBox gridCell;

    @FXML
    Label title;

    @FXML
    Label hint;

    @FXML
    ImageView thumb;

    @FXML
    HBox actionsLayout;

    /**
     * Shared by every grid view: an empty or failing thumbnail URI shows a placeholder image, and
     * loaded thumbnails are cached in memory and on disk.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(new Image("/images/controls/empty-image.png"))
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true).cacheInMemory(true).build();


    public EntriesGridCellView(Entry entry, boolean favorite, EntriesListCellView.VisibleOptions visibleOptions, int size) {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_entry_grid_cell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        /************* Set Title *************/
        title.setText(entry.getTitle());
        if(favorite) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }
        // The hint shows only when its text is non-empty and leaves layout when hidden. Because
        // the bindings come before the text is set, an empty hint collapses.
        hint.visibleProperty().bind(hint.textProperty().isNotEmpty());
        hint.managedProperty().bind(hint.visibleProperty());
        // Keeps a hidden thumbnail from reserving space in the tile.
        thumb.managedProperty().bind(thumb.visibleProperty());

        /************* Set Hint *************/
            hint.setText(entry.getHint());
        /************* Set Thumb icon *************/
        if(visibleOptions.thumb) {
            // Asks for the image scaled to a size-by-size square. The loader fills the ImageView,
            // or shows the placeholder.
            ImageLoader.getInstance().displayImage(entry.getThumbURI(), thumb, new ImageSize(size, size), thumbsDisplayOptions);
        } else {
            thumb.setVisible(false);
        }

        optionScriptActions(entry, actionsLayout);

    }

    public Node getRoot() {
        return gridCell;
    }
}
