package com.ixvara.mementofx.ui;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Table cell with one button that runs an action on the row's item. The cell value itself is not
 * used, only the row item.
 */
public class ActionButtonTableCell<S> extends TableCell<S, Button> {

    /**
     * One button per cell, reused as the cell moves between rows.
     */
    private final Button actionButton;

    public ActionButtonTableCell(String label, String tooltip, String iconPath, Consumer<S> action) {
        actionButton = new Button(label);
        if (tooltip != null) {
            actionButton.setTooltip(new Tooltip(tooltip));
        }
        if (iconPath != null) {
            actionButton.setGraphic(new ImageView(iconPath));
        }
        actionButton.setFocusTraversable(false);
        // The row is read when the button is clicked, so the action gets the item the cell shows
        // at that moment.
        actionButton.setOnAction(event -> action.accept(getTableView().getItems().get(getIndex())));
        // Lets the button stretch to the column width.
        actionButton.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Label may be null for an icon-only button.
     */
    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(String label, String tooltip, String iconPath, Consumer<S> action) {
        return param -> new ActionButtonTableCell<>(label, tooltip, iconPath, action);
    }

    @Override
    protected void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        // The cell shows no text; the button is its only content.
        setText(null);
        // Only rows that hold an item get the button.
        setGraphic(empty || getTableRow() == null || getTableRow().getItem() == null ? null : actionButton);
    }
}
