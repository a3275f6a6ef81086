/*
 * A list cell that shows an entry as one row. The start-row field value sits on the left in the
 * primary font, and the end-row field value sits at the right edge in the secondary font; each
 * font is applied only when set.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class CompactEntriesListCell extends ListCell<Entry> {

    private final ListWidgetBuilder.ListWidgetOptions options;

    public CompactEntriesListCell(ListWidgetBuilder.ListWidgetOptions options) {
        this.options = options;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
            setGraphic(createNodeFromEntry(item));
        } else {
            setGraphic(null);
        }
    }

    private Node createNodeFromEntry(Entry item) {
        Label startRowLabel = new Label(item.obtainFieldValue(options.startRowField));
        if (options.primaryFont != null) {
            options.primaryFont.apply(startRowLabel);
        }

        Label endRowLabel = new Label(item.obtainFieldValue(options.endRowField));
        // The right label never shrinks below its preferred width, so space is taken from the left
        // label first.
        endRowLabel.setMinWidth(Region.USE_PREF_SIZE);
        endRowLabel.setAlignment(Pos.CENTER_RIGHT);
        if (options.secondaryFont != null) {
            options.secondaryFont.apply(endRowLabel);
        }

        // The spacer grows to take all spare width, which pushes the end label to the right edge.
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        return new HBox(10, startRowLabel, region, endRowLabel);
    }
}
