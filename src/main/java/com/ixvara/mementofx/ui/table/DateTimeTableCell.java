/*
 * Date cell variant that edits date and time together in a DateTimePicker, converting between Date
 * and LocalDateTime in the system default zone. Display text is the date format and time format
 * joined by a space. The picker shows seconds only when the seconds flag is set.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.DateTimePicker;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBoxBase;

import org.jetbrains.annotations.NotNull;

/**
 * Cell implements date/time inplace edit. Use java 8 date time element (see also DateTableCell)
 */
public class DateTimeTableCell<E> extends DateTableCellBase<E> {

    private DateFormat timeFormat;
    private boolean seconds;
    /**
     * Set while setDatePickerValue pushes a value, so the change listener below ignores
     * programmatic updates instead of committing them.
     */
    private boolean updatingValue;

    public DateTimeTableCell(DateFormat dateFormat, DateFormat timeFormat, boolean seconds) {
        super(dateFormat);
        this.timeFormat = timeFormat;
        this.seconds = seconds;
    }

    @Override
    protected @NotNull
    String format(Date date) {
        // A date text D and time text T yield "D T"; the same Date feeds both formats.
        return super.format(date) + " " + timeFormat.format(date);
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        // MEDIUM includes seconds and SHORT omits them; an empty cell starts at the current date
        // and time.
        DateTimePicker datePicker = new DateTimePicker(getItem() != null ? getLocalDateTime(getItem()) : LocalDateTime.now(), seconds ? FormatStyle.MEDIUM : FormatStyle.SHORT);
        // Every change of the combined value not made by setDatePickerValue commits, not only an
        // action event. The commit is deferred and skipped while the picker fails validation.
        datePicker.dateTimeValue().addListener((observable, oldValue, newValue) -> {
            if (!updatingValue) {
                Platform.runLater(() -> {
                    if (isValid(datePicker)) {
                        commitEdit(getDate(newValue));
                    }
                });
            }
        });

        return datePicker;
    }


    private Date getDate(LocalDateTime localDateTime) {
        // Null maps to null, so clearing the picker commits a null Date.
        return localDateTime != null ? Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    private LocalDateTime getLocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> picker, Date date) {
        updatingValue = true;
        // The finally resets the flag even if the picker's setter throws, so later user changes
        // still commit.
        try {
            ((DateTimePicker)picker).setDateTimeValue(date != null ? getLocalDateTime(date) : null);
        } finally {
            updatingValue = false;
        }
    }
}
