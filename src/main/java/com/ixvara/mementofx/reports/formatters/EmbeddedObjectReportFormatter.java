/*
 * Leaves embedded object fields out of report values: the value and the data type are both null.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class EmbeddedObjectReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return null;
    }

    @Override
    public DRIDataType getType() {
        return null;
    }
}
