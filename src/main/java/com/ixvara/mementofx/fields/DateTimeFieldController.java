/*
 * Defines the date-and-time field type, editing stored java.util.Date values as LocalDateTime in a
 * custom DateTimePicker and supplying the date-time variants of parser, exporter, report
 * formatter, group builder, table cell and chart type. The picker's time style depends on
 * isHaveSeconds for the template, and saveCardEdit rebuilds a Date from the picker's fields with
 * milliseconds forced to zero. Display text joins a separately formatted date and time.
 * Calculations see values truncated to whole minutes, and the field can act as a calendar event's
 * start or end.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DateFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DateFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.DateFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.DateTimeFieldGroupBuilder;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.DateTimeReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.controls.DateTimePicker;
import com.ixvara.mementofx.ui.table.DateTimeTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.time.DateUtils;

public class DateTimeFieldController extends DateBaseFieldController<LocalDateTime> implements ICalendarField, IValidatedField {
    @Override
    public String getTitle() {
        return "field.type.datetime";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        // Date and time are formatted separately and joined with one space, each part using the
        // template's display options.
        return getDisplayDateFormat(options, false).format(date) + " " +
               getDisplayTimeFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date) + " " +
               getDisplayTimeFormat(options, true).format(date);
    }

    @Override
    protected LocalDateTime createEditDateValue(Calendar cal) {
        // Months shift from zero-based Calendar to 1-based LocalDateTime; seconds are kept but
        // milliseconds are dropped.
        return LocalDateTime.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * Converts the stored Date through a default-zone Calendar, returning null when the field has
     * no value.
     */
    public LocalDateTime getLocalDateTime(EntryField entryField){
        Date date = getDateValue(entryField);
        return date != null ? createEditDateValue(DateUtils.toCalendar(date)) : null;
    }

    @Override
    public String getCode() {
        return "ft_date_time";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // MEDIUM style is chosen when the template includes seconds, SHORT otherwise.
        DatePicker datePicker = new DateTimePicker(getEditDateValue(field),
                                            isHaveSeconds(field.getTemplate()) ? FormatStyle.MEDIUM : FormatStyle.SHORT);
        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);
        return datePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        DateTimePicker dp = (DateTimePicker) node;
        LocalDateTime localDateTime = dp.getDateTimeValue();
        if (localDateTime != null){
            // The epoch seed keeps MILLISECOND at zero, because Calendar.set with six arguments
            // does not reset it.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(localDateTime.getYear(), localDateTime.getMonthValue()-1, localDateTime.getDayOfMonth(),
                    localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond());
            saveDateValue(field, cal.getTime());
        }else{
            // An empty picker clears the stored value.
            saveDateValue(field, null);
        }
    }

    /**
     * The value is written through the picker's date-time setter so both date and time are
     * applied.
     */
    @Override
    protected void setCardEditDate(Node node, LocalDateTime value) {
        ((DateTimePicker)node).setDateTimeValue(value);
    }


    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // As in the date controller, validity tracks the editor text being non-empty, not a parsed
        // value.
        property.bind(((DateTimePicker)node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    /**
     * Unlike the date controller, this listens to the combined dateTimeValue property, so it fires
     * when the picked value changes rather than on each keystroke.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((DateTimePicker)node).dateTimeValue().addListener((observable, oldValue, newValue) -> listener.call(field));
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DateFormat.getDateTimeInstance();
    }

    @Override
    protected long getSecondsForCalc(Date date) {
        // Integer division by 60,000 discards seconds and milliseconds, then multiplying by 60
        // gives seconds since the epoch on a whole minute: 125,000 ms becomes 2 minutes, so 120.
        return (date.getTime() / 60 / 1000) * 60;
    }

    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new DateFieldParser((field, dateTime) -> {
                    // The parsed temporal must carry both date and time for LocalDateTime.from,
                    // and is read as a local time in the system default zone; null clears the
                    // field.
                    saveDateValue(field, (dateTime != null)
                            ? Date.from(LocalDateTime.from(dateTime).atZone(ZoneId.systemDefault()).toInstant())
                            : null);
                }
        );
    }

    @Override
    public IFieldExporter getExporter() {
        // The exporter gets the flag true, unlike the date-only controller, and reads values
        // through getEditDateValue.
        return new DateFieldExporter(true, this::getEditDateValue);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DateTimeReportFormatter();
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateTimeFieldGroupBuilder();
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // Both calendar roles are offered, so the field can serve as an event's start or its end.
        return Arrays.asList(CalendarRoles.START_EVENT, CalendarRoles.END_EVENT);
    }

    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        DateFieldJsonOption options = getDateJsonOptions(field);
        // The table cell gets the short date and time forms plus the seconds flag, matching the
        // precision of the editing picker.
        return new DateTimeTableCell<>(getDisplayDateFormat(options, true),
                                       getDisplayTimeFormat(options, true), isHaveSeconds(field));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.datetime;
    }
}
