/*
 * Contract for turning one entry field into a report cell: format gives the value, and getType
 * gives the column data type that value must match.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public interface IFieldReportFormatter {
    Object format(EntryField field, ReportTemplateBase reportTemplate);
    DRIDataType getType();

    /**
     * Null means no value formatter; the report shows the value as its data type renders it.
     */
    default DRIValueFormatter<?, ?> getValueFormatter(ColumnPropertiesBase columnProperty) {
        return null;
    }

    /**
     * Hook that lets a formatter change a column's value style; it does nothing unless overridden.
     */
    default void customizeValueStyle(StyleBuilder valueStyle) {

    }
}
