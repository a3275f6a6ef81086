/*
 * Implements a time-of-day field whose value is kept as a Date on the day of epoch zero with only
 * hour, minute and second set, and edited with a TimePicker. Comparison and the numeric value
 * treat a time as seconds since midnight, computed from its calendar fields.
 * getDoubleValueTextFormat turns such seconds back into a time string in UTC and parses them back.
 * Card edits and parsed values are saved through saveLocalTimeValue, while display and table cells
 * use the time format from the field's options.
 */
package com.ixvara.mementofx.fields;

import com.dlsc.gemsfx.TimePicker;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TimeFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TimeFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TimeReportFormatter;
import com.ixvara.mementofx.ui.table.TimeTableCell;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class TimeFieldController extends DateBaseFieldController<LocalTime> implements ICalendarField {

    @Override
    public String getTitle() {
        return "field.type.time";
    }

    @Override
    protected String formatDate(Date d, DateFieldJsonOption options) {
        return getDisplayTimeFormat(options, false).format(d);
    }

    @Override
    protected String formatShortDate(Date d, DateFieldJsonOption options) {
        return getDisplayTimeFormat(options, true).format(d);
    }

    @Override
    protected LocalTime createEditDateValue(Calendar cal) {
        // Milliseconds are dropped; a calendar at 09:05:30.250 gives 09:05:30.
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return false;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    @Override
    public String getCode() {
        return "ft_time_interval";
    }

    @Override
    public int compare(EntryField e1, EntryField e2) {
        // Empty values count as 0 seconds, so they sort together with midnight.
        return Long.compare(getNumberSeconds(e1), getNumberSeconds(e2));
    }

    private long getNumberSeconds(EntryField e1) {
        Date d = getDateValue(e1);
        if (d == null) {
            return 0;
        }
        return getNumberSeconds(DateUtils.toCalendar(d));
    }

    private int getNumberSeconds(Calendar c) {
        // Example: 01:02:03 gives 1 * 3600 + 2 * 60 + 3 = 3723 seconds.
        return c.get(Calendar.HOUR_OF_DAY) * (60 * 60) + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // Returns null for an empty field rather than 0, so here a missing time differs from
        // midnight although compare treats them alike.
        return isEmptyValue(field) ? null : (double)getNumberSeconds(field);
    }


    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        TimePicker timePicker = new TimePicker();
        timePicker.getStylesheets().add(TimeFieldController.class.getResource("/css/timepicker.css").toExternalForm());
        // The picker shows a seconds part only when the template is set to have seconds.
        timePicker.setFormat(isHaveSeconds(field.getTemplate()) ? TimePicker.Format.HOURS_MINUTES_SECONDS : TimePicker.Format.HOURS_MINUTES);
        timePicker.setPromptText(field.getTemplate().getHint());
        timePicker.setPrefHeight(30);
        timePicker.setTime(getEditDateValue(field));
        setEditWidth(field, timePicker);
        return timePicker;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(final EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        TimePicker picker = (TimePicker)editNode;
        saveLocalTimeValue(field, picker.getTime());
    }

    /**
     * A null time clears the value; otherwise hour, minute and second are set on a calendar made
     * from epoch time zero in the default time zone, with milliseconds zeroed, so 14:30:15 is
     * saved as 14:30:15 on that day.
     */
    private void saveLocalTimeValue(EntryField field, LocalTime localTime) {
        if (localTime == null) {
            saveDateValue(field, null);
        } else {
            // Starting from Date(0) fixes the date part, so stored values differ only in their
            // time of day.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(Calendar.HOUR_OF_DAY, localTime.getHour());
            cal.set(Calendar.MINUTE, localTime.getMinute());
            cal.set(Calendar.SECOND, localTime.getSecond());
            cal.set(Calendar.MILLISECOND, 0);
            saveDateValue(field, cal.getTime());
        }
    }

    @Override
    public boolean bindEditValidator(Node editControl, BooleanProperty columnProperty) {
        // The field counts as valid only while a time is chosen.
        columnProperty.bind(((TimePicker)editControl).timeProperty().isNotNull());
        return true;
    }

    /**
     * onChange is called on every change of the picked time, including a change to null.
     */
    @Override
    public void setEditFieldChangeListener(Node control, EntryField field, Callback<EntryField, Void> onChange) {
        ((TimePicker)control).timeProperty().addListener((observable, oldValue, newValue) -> onChange.call(field));
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate fieldTemplate) {
        // The value is seconds since midnight, so it is shown as a time of day in UTC.
        DateFormat timeFormat = DateFormat.getTimeInstance();
        // UTC keeps seconds since midnight free of zone offsets: 3723 seconds becomes
        // Date(3723000), shown as 01:02:03 in the locale's default time style.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Format() {
            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                return timeFormat.format(new Date(Math.round(((Number)obj).doubleValue() * 1000)), toAppendTo, pos);
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                Date d = timeFormat.parse(source, pos);
                // Parsing reverses the mapping, returning the parsed time's milliseconds divided
                // by 1000.0, or null when the text cannot be parsed.
                return d == null ? null : d.getTime() / 1000.0;
            }
        };
    }

    @Override
    public IFieldParser getFieldParser() {
        // The parsed value is converted with LocalTime.from and saved through the same path as
        // card edits; null clears the field.
        return new TimeFieldParser((entryField, localTime) ->
                saveLocalTimeValue(entryField, localTime != null ? LocalTime.from(localTime) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        // The exporter reads each value through the same LocalTime conversion the editor uses.
        return new TimeFieldExporter(this::getEditDateValue);
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> aggrFunction) {
        return true;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TimeReportFormatter();
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // The field can fill only the duration-time calendar role.
        return Collections.singletonList(CalendarRoles.DURATION_TIME);
    }

    @Override
    @NotNull
    protected TableCell<Entry, Date> createTableCell(final FieldTemplate field) {
        // Table cells use the full, not short, display format and show seconds as the template
        // sets.
        return new TimeTableCell<>(getDisplayTimeFormat(getDateJsonOptions(field), false), isHaveSeconds(field));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.timeofday;
    }
}
