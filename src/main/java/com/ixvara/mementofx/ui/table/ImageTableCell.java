/*
 * File cell that shows each URI as a thumbnail of at most 32 by 32 pixels, loaded through
 * Universal Image Loader. A double primary click on a thumbnail opens it.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;
import org.reactfx.util.TriFunction;

public class ImageTableCell<E extends Entry> extends FileTableCell<E> {

    private static final int IMAGE_SIZE = 32;

    /**
     * Shared by all instances: a placeholder image when loading fails, with caching on disk and in
     * memory.
     */
    public static DisplayImageOptions displayOptions= new DisplayImageOptions.Builder()
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();
    /**
     * Builds the string handed to the loader from the row, the URI and the 32-pixel target size.
     */
    private TriFunction<E, URI, Integer, String> displayURLBuilder;

    public ImageTableCell(StringConverter<URI> fileNameConverter, IObjectOpener<E, URI> fileOpener,
                          Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator,
                          TriFunction<E, URI, Integer, String> displayURLBuilder) {
        super(fileNameConverter, fileOpener, objectCreator);
        this.displayURLBuilder = displayURLBuilder;
    }

    @Override
    protected @NotNull
    Node createObjectNode(E row, URI uri) {
        ImageView imageView = new ImageView();
        imageView.setFitWidth(IMAGE_SIZE);
        imageView.setFitHeight(IMAGE_SIZE);
        // The image is scaled to fit inside 32 by 32 keeping its aspect, so a 64 by 128 image
        // shows as 16 by 32.
        imageView.setPreserveRatio(true);

        ImageLoader.getInstance().displayImage(displayURLBuilder.apply(row, uri, IMAGE_SIZE), imageView, new ImageSize(IMAGE_SIZE, IMAGE_SIZE), displayOptions);
        imageView.setOnMouseClicked(event -> {
            // Only a primary double click opens the file; single clicks and other buttons do
            // nothing here.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                open(row, uri, imageView);
            }
        });

        AnchorPane pane = new AnchorPane(imageView);
        // Sets a one-pixel inset from the top-left of the pane.
        AnchorPane.setTopAnchor(imageView, 1.0);
        AnchorPane.setLeftAnchor(imageView, 1.0);

        return pane;
    }
}
