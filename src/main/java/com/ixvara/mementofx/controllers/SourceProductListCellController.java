/*
 * Fills a list cell for an autofill source product. When an icon is wanted and an image URL is
 * present, a 48x48 thumbnail is loaded through Universal Image Loader using the entries list's
 * display options. The thumbnail area is hidden and collapsed when no icon is wanted, and the
 * title and hint text are always set.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.StringUtils;

public class SourceProductListCellController extends HBox{

    public ImageView thumb;
    public Label title;
    public Label hint;
    public StackPane thumbContainer;

    private static final int THUMB_IMAGE_SIZE = 48;

    public void init(SourceProduct item, boolean haveIcon) {
        //
        //display thumb
        //
        if (haveIcon && StringUtils.isNotEmpty(item.getImageURL())) {
            ImageLoader.getInstance().displayImage(item.getImageURL(), thumb, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                    EntriesListCellView.thumbsDisplayOptions);
        }
        thumbContainer.setVisible(haveIcon);
        // Binding managed to visible makes a hidden thumb area take no layout space.
        thumbContainer.managedProperty().bind(thumbContainer.visibleProperty());

        title.setText(item.getTitle());
        hint.setText(item.getHint());
    }
}
