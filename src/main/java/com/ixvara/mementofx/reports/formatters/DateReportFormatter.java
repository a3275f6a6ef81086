/*
 * Puts a date field into a report as a Date and shows it as text. A column's own date pattern wins
 * when one is set; otherwise the default locale's date format is used. The column type is passed
 * in, which lets a subclass reuse this value and pattern logic.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.DateColumnProperties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

import org.apache.commons.lang3.StringUtils;

public class DateReportFormatter implements IFieldReportFormatter {

    /**
     * Column data type given by the creator and returned as is by getType.
     */
    private DRIDataType dateType;

    public DateReportFormatter(DRIDataType dateType) {
        this.dateType = dateType;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // The cast throws ClassCastException if the controller is not date based.
        DateBaseFieldController fc = (DateBaseFieldController) field.getTemplate().getController();
        return fc.getDateValue(field);
    }

    @Override
    public DRIDataType getType() {
        return dateType;
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter(final ColumnPropertiesBase columnProperty) {
        return new DRIValueFormatter<String, Date>() {
            @Override
            public String format(Date date, ReportParameters reportParameters) {
                // A custom pattern applies only when the column properties are
                // DateColumnProperties with a non-empty format. For example, the pattern "dd.MM"
                // prints only day and month. A pattern SimpleDateFormat rejects throws
                // IllegalArgumentException.
                if (columnProperty instanceof DateColumnProperties) {
                    DateColumnProperties dateColumnProperties = (DateColumnProperties)columnProperty;
                    if (StringUtils.isNotEmpty(dateColumnProperties.getFormat())) {
                        return date != null ? new SimpleDateFormat(dateColumnProperties.getFormat()).format(date) : null;
                    }
                }
                // Null dates stay null in both branches, so empty cells print nothing.
                return date != null ? DateFormat.getDateInstance().format(date) : null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
