/*
 * Shows a date and time field as the date text from the parent formatter followed by a space and
 * the short time in the default locale.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import java.text.DateFormat;
import java.util.Date;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class DateTimeReportFormatter extends DateReportFormatter {

    public DateTimeReportFormatter() {
        // Uses a date column type with precision down to the minute.
        super(DataTypes.dateYearToMinuteType());
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter(final ColumnPropertiesBase columnProperty) {
        // The cast holds because the parent always returns a formatter from Date to String.
        final DRIValueFormatter<String, Date> dateFormatter = (DRIValueFormatter<String, Date>) super.getValueFormatter(columnProperty);
        return new DRIValueFormatter<String, Date>() {
            @Override
            public String format(Date date, ReportParameters reportParameters) {
                String dateValue = dateFormatter.format(date, reportParameters);
                // If the date part is null, the whole result is null, so no time is added to an
                // empty date.
                return dateValue != null ? dateValue + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date) : null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
