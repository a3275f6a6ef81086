/*
 * Puts a boolean field into a report as a Boolean value and shows it through DynamicReports'
 * boolean text formatter.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import net.sf.dynamicreports.design.transformation.expressions.BooleanTextValueFormatter;
import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class BooleanReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // The cast throws ClassCastException if the field's controller is not a
        // BooleanFieldController.
        BooleanFieldController fc = (BooleanFieldController) field.getTemplate().getController();
        return fc.getBooleanValue(field);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.booleanType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter(ColumnPropertiesBase columnProperty) {
        // Passes "yes" for true and "no" for false to the formatter, along with the flag true.
        return new BooleanTextValueFormatter("yes", "no", true);
    }
}
