/*
 * Puts a numeric field into a report as a BigDecimal and shows it in the default locale's number
 * format, rounded half up to at most scale fraction digits.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class DoubleReportFormatter implements IFieldReportFormatter {
    /**
     * Largest number of fraction digits shown; fewer are shown when the trailing ones are zero.
     */
    private int scale;

    public DoubleReportFormatter(int scale) {
        this.scale = scale;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        IFieldDoubleValue fc = (IFieldDoubleValue) field.getTemplate().getController();
        Double value = fc.getDoubleValue(field);
        // The double is converted with MathContext.DECIMAL64, which rounds it to 16 significant
        // digits. For example, the double nearest 1.005 becomes exactly 1.005000000000000, so at
        // scale 2 it prints as 1.01 rather than 1.00. A null value stays null.
        return value != null ? new BigDecimal(value, MathContext.DECIMAL64) : null;
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.bigDecimalType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter(ColumnPropertiesBase columnProperty) {
        return new DRIValueFormatter<String, BigDecimal>() {
            @Override
            public String format(BigDecimal decimal, ReportParameters reportParameters) {
                if (decimal != null) {
                    // A new formatter is made for each call, with the default locale's grouping
                    // and decimal separators.
                    NumberFormat formatter = DecimalFormat.getNumberInstance();
                    formatter.setRoundingMode(RoundingMode.HALF_UP);
                    formatter.setMaximumFractionDigits(scale);
                    return formatter.format(decimal);
                }
                return null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
