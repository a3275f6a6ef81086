/*
 * Puts a duration field into a report as a Long and shows it as text through the duration
 * controller's formatting. The display options are read once from the field template when the
 * formatter is built.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class DurationReportFormatter implements IFieldReportFormatter {

    /**
     * Options taken from the template at construction; later changes to the template do not reach
     * this formatter.
     */
    private final DurationFieldController.DurationFieldJsonOptions durationOptions;

    public DurationReportFormatter(FieldTemplate template) {
        // The cast throws ClassCastException if the template's controller is not a
        // DurationFieldController.
        durationOptions = ((DurationFieldController)(template.getController())).getDurationJsonOptions(template);
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Takes the stored number directly rather than asking the controller, truncating it to a
        // long; an empty field gives null.
        return field.isEmptyValue() ? null : field.getContent().getRealContent().longValue();
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.longType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter(ColumnPropertiesBase columnProperty) {
        return new DRIValueFormatter<String, Long>() {
            @Override
            public String format(Long duration, ReportParameters reportParameters) {
                // A null duration stays null, so empty cells print nothing.
                return duration != null ? DurationFieldController.formatDuration(duration, durationOptions) : null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
