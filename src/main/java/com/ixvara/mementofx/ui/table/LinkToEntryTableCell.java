/*
 * Table cell that shows linked entries as buttons and adds a small thumbnail to each entry that
 * has one. The parent supplies the list, buttons, menus and add button; this class only supplies
 * the per-entry graphic, loaded through the shared ImageLoader instance.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

public class LinkToEntryTableCell<E extends Entry> extends ObjectsTableCell<E, Entry> {
    private static final int THUMB_IMAGE_SIZE = 24;

    private static DisplayImageOptions thumbsDisplayOptions;

    public LinkToEntryTableCell(StringConverter<Entry> nameConverter, IObjectOpener<E, Entry> objectOpener, Function<ObjectsTableCell<E, Entry>, List<Entry>> objectCreator) {
        super(nameConverter, objectOpener, objectCreator);
    }

    static {
        // The options are built once and shared by every instance. They cache thumbnails both in
        // memory and on disk.
        thumbsDisplayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
    }

    @Override
    protected Node createObjectNodeGraphics(E row, Entry obj) {
        String thumbURI = obj.getThumbURI();
        // Without a thumbnail URI no graphic is returned, so the button shows only the name.
        if (thumbURI == null)
            return null;
        ImageView imageView = new ImageView();
        imageView.setFitWidth(THUMB_IMAGE_SIZE);
        imageView.setFitHeight(THUMB_IMAGE_SIZE);
        imageView.setPreserveRatio(true);
        // A 24x24 target size is requested to match the fitted view, and preserveRatio keeps the
        // image's aspect within that box.
        ImageLoader.getInstance().displayImage(thumbURI, imageView, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE), thumbsDisplayOptions);
        return imageView;
    }

}
