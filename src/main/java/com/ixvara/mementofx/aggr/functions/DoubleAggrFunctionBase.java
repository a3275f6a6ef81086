/*
 * Shared logic for the numeric functions. Each field value is read through its controller and fed
 * to a DoubleAccumulator2. The final value is formatted with the item's result format or the
 * field's own format, then combined with the field's unit when it has one. Subclasses supply only
 * the code and the accumulator.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.IMeasureField;
import com.ixvara.units.NumberUnits;

import java.text.Format;
import java.text.NumberFormat;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

public abstract class DoubleAggrFunctionBase implements IAggrFunction<DoubleAccumulator2> {
    @Override
    public void accumulate(DoubleAccumulator2 accumulateObject, EntryField field) {
        // The controller must implement IFieldDoubleValue; fields without a value are skipped and
        // leave the accumulator untouched.
        Double value = ((IFieldDoubleValue) field.getTemplate().getController()).getDoubleValue(field);
        if (value != null) {
            accumulateObject.accumulate(value);
        }
    }

    @Override
    public String getTextResult(DoubleAccumulator2 accumulateObject, FieldTemplate template, AggrItem.ResultFormat resultFormat) {
        // AggrBuilder prints this null as "--".
        if (!accumulateObject.isAccumulated()) {
            return null; //данных небыло
        }

        //if Infinite - show value
        if (Double.valueOf(accumulateObject.doubleValue()).isInfinite()) {
            // An infinite result is printed with the default-locale NumberFormat, skipping result
            // formats and units.
            return NumberFormat.getInstance().format(accumulateObject.doubleValue());
        }

        Format format;
        Object result = accumulateObject.doubleValue();
        if (resultFormat != null) {
            // A result format overrides the field's own format and may adjust the value.
            format = CalcOptions.createDoubleResultFormat(resultFormat.getType(), resultFormat.getScale(), template);
            result = CalcOptions.customizeResultDouble((Double) result, resultFormat.getType());
        } else {
            format = ((IFieldDoubleValue) template.getController()).getDoubleValueTextFormat(template);
        }

        //если есть единица измерения то надо использовать её формат
        if (template.getController() instanceof IMeasureField) {
            IMeasureField measureField = (IMeasureField) template.getController();
            NumberUnits unit = measureField.getNumberUnit(template);

            if (unit != null) {
                if (unit == NumberUnits.CUSTOM) {
                    // Custom units are plain text appended after the formatted number.
                    return format.format(result) + " " + (measureField.getCustomNumberUnit(template));
                }

                // Standard units need a NumberFormat, which MeasureFormat combines with the unit's
                // symbol.
                format = MeasureFormat.getInstance((NumberFormat) format, UnitFormat.getInstance());
                result = Measure.valueOf(((Number) result).doubleValue(), unit.getUnit());
            }
        }

        return format.format(result);
    }
}
