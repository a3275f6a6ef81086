/*
 * Table cell for time values built on the date cell base, with helpers that convert between
 * LocalTime and Date. getDate puts the time on the epoch day, and getLocalTime reads the hour,
 * minute and second back from a Date.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.ComboBoxBase;

import org.apache.commons.lang3.time.DateUtils;

public class TimeTableCell<E> extends DateTableCellBase<E> {

    private boolean seconds;

    public TimeTableCell(DateFormat dateFormat, boolean seconds) {
        super(dateFormat);
        this.seconds = seconds;
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        return null;
    }

    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date date) {

    }

    private Date getDate(LocalTime time){
        if (time != null) {
            // Starts from the epoch instant and sets the fields in the Calendar's default time
            // zone. For example, 14:05:30 becomes 14:05:30 local time on that day, with
            // milliseconds set to zero.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(Calendar.HOUR_OF_DAY, time.getHour());
            cal.set(Calendar.MINUTE, time.getMinute());
            cal.set(Calendar.SECOND, time.getSecond());
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        return null;
    }

    private LocalTime getLocalTime(Date date){
        // Only the hour, minute and second are kept, so any milliseconds in the Date are dropped.
        Calendar cal = DateUtils.toCalendar(date);
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
}
