/*
 * Puts a text field into a report as the controller's raw string value, typed as a string column.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class TextReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return field.getTemplate().getController().getRawStringValue(field);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.stringType();
    }
}
