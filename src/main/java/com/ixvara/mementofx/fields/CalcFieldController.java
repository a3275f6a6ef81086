/*
 * Controller for calculated fields whose stored content holds a real number, a string, or both,
 * with the calc options on the field template deciding whether the result counts as numeric.
 * Display text comes from getCalcStringValue, which formats the real value with the format for the
 * result type and can attach a unit taken from the number-field JSON options this controller
 * reuses. Sorting, raw text, script values, chart type and report formatting all branch on the
 * same numeric-result flag. Expression editing happens in an FXML-loaded pane that writes options
 * back through setCalcOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.CalcFieldPropertiesController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.units.NumberUnits;

import java.text.Format;
import java.text.NumberFormat;
import java.util.List;

import javafx.scene.Node;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class CalcFieldController extends ScriptFieldControllerBase implements IIndexField, IFieldDoubleValue, ICalcValue, IFieldPropertiesEx {

    @Override
    public String getTitle() {
        return "field.type.calc";
    }

    @Override
    public String getCode() {
        return "ft_calc";
    }

    /**
     * For numeric results, the formatted real value and the string content are joined by a
     * newline, e.g. real content 3.5 and string content "ok" give the formatted number, then "ok"
     * on the next line. With no real value only the string is returned, and with neither an empty
     * string. When a unit applies, the method returns early and the string content is dropped.
     * Non-numeric results return the string content as is, which may be null.
     */
    protected String getCalcStringValue(EntryField field) {
        CalcOptions calcOptions = getCalcOptions(field.getTemplate());
        if (calcOptions.isNumericResult()) {
            var str = new StringBuilder();
            Double realContent = field.getContent().getRealContent();
            if (realContent != null) {
                var formatter = CalcOptions.createDoubleResultFormat(calcOptions.getResultType(), calcOptions.getRealScale(), field.getTemplate());
                if (calcOptions.isDateResult()) {
                    // Date results hand the formatter the stored value multiplied by 1000, e.g.
                    // 1.5 becomes 1500.0.
                    realContent = realContent * 1000;
                }

                var numberOptions = getNumberJsonOptions(field.getTemplate());
                // MeasureFormat wraps a NumberFormat, so only that kind of formatter takes the
                // unit path; other Format types fall through to plain formatting below.
                if (formatter instanceof NumberFormat numberFormat && numberOptions.isHaveUnit()) {
                    NumberUnits unit = NumberUnits.getSafe(numberOptions.unit);

                    // A custom unit has no measure unit behind it, so its text is appended after a
                    // space instead of going through MeasureFormat.
                    if (unit == NumberUnits.CUSTOM) {
                        return formatter.format(realContent) + " " + numberOptions.customUnit;
                    }

                    MeasureFormat measureFormat = MeasureFormat.getInstance(numberFormat, UnitFormat.getInstance());
                    var value = Measure.valueOf(realContent.doubleValue(), unit.getUnit());
                    return measureFormat.format(value);
                }

                str.append(formatter.format(realContent));
            }
            if (field.getContent().getStringContent() != null) {
                if (str.length() > 0) str.append("\n");
                str.append(field.getContent().getStringContent());
            }
            return str.toString();
        } else
            return field.getContent().getStringContent();
    }

    @Override
    public String getStringValue(EntryField field) {
        return getCalcStringValue(field);
    }

    /**
     * Only the first field's template picks numeric or collated string comparison, so both fields
     * are expected to share a template. ObjectUtils.compare orders a null real value before any
     * non-null one.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        CalcOptions calcOptions1 = getCalcOptions(field1.getTemplate());
        return calcOptions1.isNumericResult() ? ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent()) :
                TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
    }

    /**
     * The cast relies on getJsonOptionsClass declaring the number-field options class, which is
     * how calc fields carry number-field unit settings.
     */
    protected NumberFieldController.NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate template) {
        return (NumberFieldController.NumberFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return NumberFieldController.NumberFieldJsonOptions.class;
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        CalcOptions calcOptions = getCalcOptions(template);
        return CalcOptions.createDoubleResultFormat(calcOptions.getResultType(), calcOptions.getRealScale(), template);
    }

    /**
     * A numeric result with no stored real value falls back to the string content.
     */
    @Override
    public String getRawStringValue(EntryField field) {
        if (isNumericResult(field)) {
            Double value = getDoubleValue(field);
            return value != null ? value.toString() : field.getContent().getStringContent();
        } else {
            return field.getContent().getStringContent();
        }
    }

    private boolean isNumericResult(EntryField field) {
        return isNumericResult(field.getTemplate());
    }

    public boolean isNumericResult(FieldTemplate template) {
        return getCalcOptions(template).isNumericResult();
    }

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate fieldTemplate) {
        return new CalcEvaluator(fieldTemplate);
    }

    /**
     * The title is escaped the same way CalcEvaluator escapes variable names, so titles with
     * special characters still match their #{...} reference.
     */
    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        return expression.contains("#{" + CalcEvaluator.escapeVariableName(template.getTitle()) + '}');
    }

    /**
     * Scripts see a Double, possibly null, for numeric results, and the string content otherwise.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return isNumericResult(field) ? getDoubleValue(field) : field.getContent().getStringContent();
    }

    @Override
    public String getPropertiesExTitle() {
        return "expression";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<CalcFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/calc_field_properties.fxml", new CalcFieldPropertiesController());
        // The pane saves edited options straight onto this template through setCalcOptions.
        loader.getController().setScriptOptions(template, (calcOptions) -> setCalcOptions(template, calcOptions), fieldsGetter);
        return loader.getLayout();
    }

    @Override
    public boolean isSupportAggregationResultFormat() { return true; }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        var fieldOptions = getCalcOptions(fieldTemplate);
        // Real results keep the configured scale, integer results get the integer formatter, and
        // every other result type is reported as text.
        return switch (fieldOptions.getResultType()) {
            case CalcOptions.RESULT_TYPE_REAL -> new DoubleReportFormatter(fieldOptions.getRealScale());
            case CalcOptions.RESULT_TYPE_INT -> new IntReportFormatter();
            default -> new TextReportFormatter();
        };
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        var builder = new FieldPropertiesBuilder();

        var numberJsonOptions = getNumberJsonOptions(template);
        // Each save callback re-reads the options from the template before changing one value, so
        // a unit change and a custom-unit change do not overwrite each other. A selection that is
        // not a NumberUnits clears the unit.
        var unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,
                o -> saveJsonOptions(template, getNumberJsonOptions(template).setUnit(o instanceof NumberUnits ? (NumberUnits)o : null) ));
        builder.add(unitMeasurePropertyItem);
        // The custom-unit item follows the unit item's custom-selected property, so its state
        // tracks the unit choice.
        builder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit, unitMeasurePropertyItem.isSelectedCustomUnitProperty(),
                s -> saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s))));
        return builder.build();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return isNumericResult(template) ? ChartDataTable.ChartDataType.number : ChartDataTable.ChartDataType.string;
    }

}
