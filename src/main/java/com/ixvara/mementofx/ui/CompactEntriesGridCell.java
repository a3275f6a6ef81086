/*
 * A grid cell that shows an entry as a thumbnail above a label holding the value of the configured
 * start-row field. The thumbnail is loaded through Universal Image Loader from the entry's icon
 * field when that field uses an ImageFieldController. A gray placeholder covers a missing URI or a
 * failed load. A double-click passes the entry to the click listener.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;

public class CompactEntriesGridCell extends GridCell<Entry> {

    /**
     * These options are shared by all cells: the same placeholder is used for an empty URI and for
     * a failure, and images are cached both in memory and on disk.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(new Image("/images/controls/image_place_holder_gray.png"))
            .showImageOnFail(new Image("/images/controls/image_place_holder_gray.png"))
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    /**
     * The width in pixels is used as the side of the square fit box and as the target decode size.
     */
    private final int width;
    private final ListWidgetBuilder.ListWidgetOptions options;
    private final Consumer<Entry> clickListener;

    public CompactEntriesGridCell(int width, ListWidgetBuilder.ListWidgetOptions options, Consumer<Entry> clickListener) {
        this.width = width;
        this.options = options;
        this.clickListener = clickListener;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
            // The handler is cleared so that a reused empty cell does not report a previous entry.
            setOnMouseClicked(null);
        } else {
            setGraphic(createNodeFromEntry(item));
            setOnMouseClicked(e -> {
                // Only a click count of exactly 2 fires; a third click in the same sequence does
                // not.
                if (e.getClickCount() == 2) {
                    clickListener.accept(item);
                }
            });
        }
    }

    private Node createNodeFromEntry(Entry item) {
        VBox vBox = new VBox(5);
        vBox.setAlignment(Pos.CENTER);

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(width);
        imageView.setFitHeight(width);

        EntryField iconField = item.getIconField();
        // A thumb URI for twice the width is requested and decoded to width by width. For example,
        // width 64 asks for 128 and fits a 64x64 box with the ratio kept. With no image icon
        // field, the URI is null and the placeholder appears.
        ImageLoader.getInstance().displayImage(iconField != null && iconField.getController() instanceof ImageFieldController ?
                ((ImageFieldController) iconField.getController()).getListThumbURI(iconField, width * 2) : null,
                imageView, new ImageSize(width, width), thumbsDisplayOptions);
        vBox.getChildren().add(imageView);

        Label startRowLabel = new Label(item.obtainFieldValue(options.startRowField));
        if (options.primaryFont != null) {
            options.primaryFont.apply(startRowLabel);
        }
        vBox.getChildren().add(startRowLabel);
        return vBox;
    }
}
