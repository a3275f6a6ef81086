/*
 * Template for Date cells: the base runs the edit flow and display text, while subclasses supply
 * the picker control and how a Date is pushed into it. The picker is made by createDatePicker on
 * the first edit, registered with the column validator and reused, refreshed through
 * setDatePickerValue. Outside editing the cell shows format(item), or an empty string for a null
 * item.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.scene.control.ComboBoxBase;

import org.jetbrains.annotations.NotNull;

public abstract class DateTableCellBase<E> extends FieldTableCell<E, Date> {

    private ComboBoxBase<? extends Temporal> datePicker;
    private DateFormat dateFormat;

    public DateTableCellBase(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (datePicker == null) {
            datePicker = createDatePicker();
            validator(datePicker);

            // Sized once from the cell width at creation.
            datePicker.setMinWidth(getWidth() - getGraphicTextGap() *2);
        } else {
           // A reused picker must be reloaded, or it would still show the value from the previous
           // edit.
           setDatePickerValue(datePicker, getItem());
        }

        super.startEdit();
        setText(null);
        setGraphic(datePicker);

    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Cancelling drops the picker and restores the formatted text.
        setText(getItem() != null ? format(getItem()) : "");
        setGraphic(null);
    }

    @NotNull
    protected String format(Date date) {
        return dateFormat.format(date);
    }

    abstract protected ComboBoxBase<? extends Temporal> createDatePicker();

    abstract protected void setDatePickerValue(ComboBoxBase<? extends Temporal> picker, Date date);

    @Override
    public void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (datePicker != null) {
                    // Keeps the open picker in step when the item changes during an edit.
                    setDatePickerValue(datePicker, getItem());
                }
                setText(null);
                setGraphic(datePicker);
            } else {
                setText(getItem() != null ? format(getItem()) : "");
                setGraphic(null);
            }
        }
    }
}
