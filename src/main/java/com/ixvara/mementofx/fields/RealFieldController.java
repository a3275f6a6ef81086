/*
 * Handles floating-point number fields on top of NumberFieldController and stores their values in
 * the entry's real content. It supplies a DoubleTextField editor that uses a shared NumberFormat,
 * a formatter with half-up rounding and at most 20 fraction digits, a RealFieldParser for import,
 * and RealTableCell cells that format through formatNumber. Its property sheet edits the default
 * value as text. It keeps display options such as the thousands separator, calculator, step value
 * and units in the template's JSON options, re-reading those options before each change is saved.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.ui.table.RealTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.NumberUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.units.NumberUnits;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.controlsfx.control.PropertySheet;

/**
 * Floating point numbers
 */
public class RealFieldController extends NumberFieldController {

    /**
     * Shared, mutable, locale-dependent format used by the editor and for showing the default
     * value; the static block raises its fraction limit from the default 3 so up to 100 decimals
     * are kept.
     */
    public static NumberFormat format = NumberFormat.getInstance();

    static {
        format.setMaximumFractionDigits(100);
    }

    @Override
    public String getTitle() {
        return "field.type.real";
    } //NON-NLS

    @Override
    public String getCode() {
        return "ft_real";
    } //NON-NLS

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate template) {
        DecimalFormat formatter = super.getDecimalFormatter(template);
        // With HALF_UP, ties round away from zero, e.g. 2.5 becomes 3 when no decimals are
        // allowed; the 20-digit maximum replaces whatever maximum the parent set.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMaximumFractionDigits(20);
        return formatter;
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getRealContent();
    }


    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        // The editor starts from the stored real value, which may be null.
        return new DoubleTextField(getNumberValue(field), format);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {

        // Assumes the node's input control is the DoubleTextField built by createTextInputControl.
        DoubleTextField textField = (DoubleTextField)getTextInputControl(node);
        setDoubleValue(field, textField.getDoubleValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries copy the template's default real value, which may be null.
        content.setRealContent(template.getContent().getRealContent());
        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);

        // The default value is edited as text: it is shown through the shared format, or as null
        // when unset, and parsed back with NumberUtils.parseDoubleSafe.
        FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, template.getContent().getRealContent() != null ? format.format(template.getContent().getRealContent()) : null,
                        s -> template.getContent().setRealContent(NumberUtils.parseDoubleSafe(s)))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);

        // Each option handler reloads the current JSON options before changing its one setting and
        // saving, so changes saved by other handlers after the sheet was built are kept.
        propertiesBuilder.add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator, s -> {
            saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(s));
        });
        propertiesBuilder.add("calc", Boolean.class, numberJsonOptions.showCalc, s -> {
            saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(s));
        });
        propertiesBuilder.add("up_down_value", Double.class, numberJsonOptions.incDelta, s -> {
            saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta(s));
        });

        addValidationProperty(propertiesBuilder, template);

        // Subclasses can leave out the unit properties by overriding isHaveMeasures.
        if (isHaveMeasures()) {
            // The unit item starts from the stored unit only when one is set, and choosing
            // anything that is not a NumberUnits value clears the unit.
            final UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null, o -> {
                saveJsonOptions(template, getNumberJsonOptions(template).setUnit(o instanceof NumberUnits ? (NumberUnits)o : null));
            });
            propertiesBuilder.add(unitMeasurePropertyItem);
            // The custom-unit item is tied to the unit item's custom-selection property, and its
            // text is saved separately as the custom unit.
            propertiesBuilder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit, unitMeasurePropertyItem.isSelectedCustomUnitProperty(), s -> {
                saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s));
            }));
        }

        return propertiesBuilder.build();
    }

    protected boolean isHaveMeasures() {
        return true;
    }
    @Override
    public boolean isSupportAggregationResultFormat() {
        return true;
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number value) {
        ((DoubleTextField)inputControl).setNumberValue(value);
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        field.getContent().setRealContent(value);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DoubleReportFormatter(20);
    }


    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // Cells turn numbers into text through formatNumber with this template, so the table
        // follows the template's number display settings.
        return new RealTableCell<>(TextUtils.creteStringConverter(number -> formatNumber(field, number)));
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return getNumberValue(field);
    }
}
