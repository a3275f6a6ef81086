/*
 * Fills a cell in the template catalog list. It shows the title, adds a green star when favorites
 * display is on and the item is featured, and sets the formatted author, a 28-pixel icon loaded by
 * id and the download count.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class TemplateListCellController extends HBox{

    public Label title;
    public Label author;
    public ImageView icon;
    public Label downloads;

    public void init(ListTemplatesResult.TemplatesListItem item, boolean displayFav) {
        title.setText(item.getTitle());
        if (displayFav && item.isFeatured()) {
            title.setGraphic(new ImageView("/images/toolbar/green-star-16.png"));
        } else {
            // The graphic is cleared explicitly, so calling init again on the same cell never
            // leaves a star from an earlier item.
            title.setGraphic(null);
        }
        // The localized "template.author" string is used as a format pattern with the author name
        // as its argument.
        author.setText(String.format(CommonStrings.getString("template.author"), item.getAuthor()));
        icon.setImage(LibraryIconLoader.GET.loadIconById(item.getIcon(), 28));
        // getUsed is shown as the download count.
        downloads.setText(item.getUsed().toString());
    }
}
