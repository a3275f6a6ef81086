/*
 * Puts a time field into a report as the Date from the time controller, shown in an hour-to-minute
 * time column.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.TimeFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class TimeReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // The cast throws ClassCastException if the controller is not a TimeFieldController.
        TimeFieldController fc = (TimeFieldController) field.getTemplate().getController();
        return fc.getDateValue(field);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.timeHourToMinuteType();
    }
}
