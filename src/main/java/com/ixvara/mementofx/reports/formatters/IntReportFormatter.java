/*
 * Puts a numeric field into a report as a Long, cutting off any fraction.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class IntReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        IFieldDoubleValue fc = (IFieldDoubleValue) field.getTemplate().getController();
        Double value = fc.getDoubleValue(field);
        // longValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A null value stays
        // null.
        return value != null ? value.longValue() : null;
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.longType();
    }
}
