/*
 * Table cell for Color values that shows a 16-pixel swatch beside the colour's hex code and edits
 * through a ColorPicker. The picker is built on the first edit and reused, refreshed from the item
 * on later edits and on item updates while editing. A picker action commits only after validation
 * passes.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.ColorUtils;

import javafx.application.Platform;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ColorTableCell<E> extends FieldTableCell<E, Color> {

    private ColorPicker colorPicker;

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        // A null item opens the picker on transparent, which the display treats as no colour.
        Color value = getItem() != null ? getItem() : Color.TRANSPARENT;
        if (colorPicker == null) {
            colorPicker = new ColorPicker(value);
            validator(colorPicker);
            // Sized once from the cell width at creation, so later column resizes do not change
            // it.
            colorPicker.setMinWidth(getWidth() - getGraphicTextGap() *2);

            // The commit is deferred to a later pulse and skipped while the column validator
            // reports a message.
            colorPicker.setOnAction(event -> Platform.runLater(() -> {
                if (isValid(colorPicker)) {
                    commitEdit(colorPicker.getValue());
                }
            }));
        } else {
            colorPicker.setValue(value);
        }

        super.startEdit();
        setText(null);
        setGraphic(colorPicker);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        updateColor();
    }

    @Override
    public void updateItem(Color item, boolean empty) {
        super.updateItem(item, empty);

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (colorPicker != null) {
                    colorPicker.setValue(getItem() != null ? getItem() : Color.TRANSPARENT);
                }
                setText(null);
                setGraphic(colorPicker);
            } else {
                updateColor();
            }
        }
    }

    private void updateColor() {
        // Null and fully transparent both render as a blank cell.
        if (getItem() == null || getItem().equals(Color.TRANSPARENT)) {
            setText(null);
            setGraphic(null);
        } else {
            // The mask keeps only the low 24 bits, so an int of 0xFF12AB34 prints as #12AB34.
            setText(String.format("#%06X", (0xFFFFFF & ColorUtils.colorToInt(getItem()))));
            Rectangle colorRect = new Rectangle();
            colorRect.setFill(getItem());
            colorRect.setWidth(16);
            colorRect.setHeight(16);
            setGraphic(colorRect);
        }
    }

}
