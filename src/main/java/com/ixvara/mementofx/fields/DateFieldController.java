/*
 * Defines the date-only field type: stored values are java.util.Date, edited as LocalDate in a
 * JavaFX DatePicker, and the class supplies the date variants of the filter, CSV parser and
 * exporter, report formatter, group builder, table cell and chart type. Editing runs
 * createCardEdit, which seeds a picker from getEditDateValue; saveCardEdit then reads the picker
 * through getDataPickerDate, which pins the time to local midnight, and stores the result with
 * saveDateValue. Display text and table cells both use getDisplayDateFormat, with the short form
 * for compact places.
 */
package com.ixvara.mementofx.fields;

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
import com.ixvara.mementofx.groups.DateFieldGroupBuilder;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.DateReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.DateTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldController extends DateBaseFieldController<LocalDate> implements IValidatedField {
    @Override
    public String getTitle() {
        return "field.type.date";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date);
    }

    @Override
    protected LocalDate createEditDateValue(Calendar cal) {
        // Calendar.MONTH is zero-based while LocalDate months run 1 to 12, so January (0) becomes
        // 1; the hour, minute and second fields are ignored.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * These two flags tell the base class that only a date format applies to this field, never a
     * time format.
     */
    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return false;
    }

    @Override
    public String getCode() {
        return "ft_date";
    }

    @Override
    public Date getDateValueNormalized(EntryField field) {
        Date date = getDateValue(field);
        if (date != null){
            // Truncating to Calendar.DATE clears hour, minute, second and millisecond, so 14:35 on
            // a day normalizes to midnight of that day; a null value is passed through unchanged.
            date = DateUtils.truncate(date, Calendar.DATE);
        }
        return date;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        DatePicker datePicker = new DatePicker(getEditDateValue(field));
        // The template hint appears as prompt text while the picker is empty.
        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);
        return datePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The cast requires a node built by createCardEdit.
        saveDateValue(field, getDataPickerDate((DatePicker)node));
    }

    public static Date getDataPickerDate(DatePicker dp){
        LocalDate localDate = dp.getValue();
        if (localDate != null){
            // Seeding from the epoch matters because the six-argument Calendar.set leaves
            // MILLISECOND untouched; the epoch has zero milliseconds, so the stored time is
            // exactly local midnight.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            // The reverse of the month shift in createEditDateValue: March (3) is set as Calendar
            // month 2.
            cal.set(localDate.getYear(), localDate.getMonthValue()-1, localDate.getDayOfMonth(), 0, 0, 0);
            return cal.getTime();
        }
        // An empty picker yields null, so saving clears the stored date.
        return null;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Validity follows the editor's raw text, so any typed text counts as filled even before
        // the picker commits it.
        property.bind(((DatePicker)node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    /**
     * The listener fires on every text change in the editor, including each keystroke.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((DatePicker)node).getEditor().textProperty().addListener((observable, oldValue, newValue) -> listener.call(field));
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DateFormat.getDateInstance();
    }

    @Override
    public IFieldParser getFieldParser() {
        // A parsed temporal is saved as the start of its day in the system default zone; a
        // temporal lacking a date makes LocalDate.from throw, and null clears the field.
        return new DateFieldParser((field, dateTime) -> {
                    saveDateValue(field, (dateTime != null)
                            ? Date.from(LocalDate.from(dateTime).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())
                            : null);
                }
        );
    }

    @Override
    public IFieldExporter getExporter() {
        // The exporter is built with the flag false, whereas the date-time controller passes true,
        // and it reads values through getEditDateValue.
        return new DateFieldExporter(false, this::getEditDateValue);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DateReportFormatter(DataTypes.dateType());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateFieldGroupBuilder();
    }

    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        // The table cell always uses the short date form.
        return new DateTableCell<>(getDisplayDateFormat(getDateJsonOptions(field), true));
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.date;
    }
}
