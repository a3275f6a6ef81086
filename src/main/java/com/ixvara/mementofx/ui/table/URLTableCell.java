/*
 * String cell that shows a non-empty value as a clickable hyperlink whenever it is not being
 * edited, and falls back to the plain text rendering otherwise. The link is rebuilt after each
 * item update and after a cancelled edit, and a click passes the value to onLinkClick.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class URLTableCell<E> extends StringFieldTableCell<E> {

    public URLTableCell() {
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // A cancelled edit would otherwise leave the plain text rendering, so the link is built
        // again from the current item.
        if (getItem() != null) {
            setHyperlink(getItem());
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // The link replaces the text only when the cell is not editing and the value is non-empty.
        // Otherwise super.updateItem runs a second time to leave the default rendering.
        if (!isEditing() && !empty && StringUtils.isNotEmpty(item)) {
            setHyperlink(item);
        } else {
            super.updateItem(item, empty);
        }
    }

    private void setHyperlink(String item) {
        // The VBox keeps the link vertically centred and left-aligned in the cell.
        VBox container = new VBox();
        container.setAlignment(Pos.CENTER_LEFT);
        Hyperlink label = new Hyperlink(item);
        label.setVisited(false);
        label.setOnAction(event -> onLinkClick(item));
        label.getStyleClass().add("hyperlink_not_visited");
        // The link does not take keyboard focus, so tabbing and arrow keys stay with the table.
        label.setFocusTraversable(false);
        container.getChildren().add(label);

        setGraphic(container);
        setText(null);
    }

    @NotNull
    protected void onLinkClick(String item) {
        URIUtils.openURI(item);
    }
}
