package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;

/**
 * Cell implements date inplace edit. Use java 8 date time element (see also DateTimeTableCell)
 */
public class DateTableCell<E> extends DateTableCellBase<E> {
    private boolean updatingValue;

    public DateTableCell(DateFormat dateFormat) {
        super(dateFormat);
    }

    /**
     * Converts through the system default zone, and a null date clears the picker.
     */
    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> picker, Date date) {
        updatingValue = true;
        try {
            ((DatePicker)picker).setValue(date != null ? getLocalDate(date) : null);
        } finally {
            updatingValue = false;
        }
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        // An empty cell opens the picker on today's date, but nothing is committed until the user
        // picks. A value set by setDatePickerValue commits nothing.
        DatePicker datePicker = new DatePicker(getItem() != null ? getLocalDate(getItem()) : LocalDate.now());
        datePicker.setOnAction(e -> {
            if (!updatingValue) {
                Platform.runLater(() -> {
                    if (isValid(datePicker)) {
                        commitEdit(getDate(datePicker.getValue()));
                    }
                });
            }
        });

        return datePicker;
    }

    /**
     * Midnight at the start of the day in the system default zone. The time part is lost on a
     * round trip through the picker.
     */
    public Date getDate(LocalDate localDate) {
        return localDate != null ? Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    private LocalDate getLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

}
