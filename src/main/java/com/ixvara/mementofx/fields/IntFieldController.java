/*
 * Implements the integer field type: it reads and writes an entry's whole-number value, builds the
 * card editor and table cell, and works out the value a new entry starts with. A template's
 * default is packed into its own content. The int slot holds the start number, and the string slot
 * holds a mode marker for auto-increment, copy-previous, or plain. `DefaultIntValue` unpacks and
 * repacks that pair, and the property-sheet callbacks in `getFieldProperties` go through it to
 * edit the default. Number formatting, JSON display options, units and validation come from the
 * `NumberFieldController` base.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.ui.table.IntTableCell;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntFieldController extends NumberFieldController {

    @Override
    public String getTitle() {
        return "field.type.int";
    }

    @Override
    public String getCode() {
        return "ft_int";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        // Returns the boxed content value, so an entry with no number yields null rather than 0.
        return field.getContent().getIntContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        // Seeds the editor with the field's raw string value; `saveCardEdit` later casts the same
        // control back to `IntegerTextField`.
        return new IntegerTextField(getRawStringValue(field));
    }
    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        IntegerTextField textField = (IntegerTextField) getTextInputControl(editNode);
        // Whatever `getIntValue` returns is stored as-is, replacing the previous content.
        field.getContent().setIntContent(textField.getIntValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent result = new FieldContent();
        // A template without a start number has no default at all, so a new entry starts with
        // empty content; this check also keeps the `DefaultIntValue` constructor from unboxing a
        // null.
        if (template.getContent().getIntContent() == null) {
            return result;
        }

        DefaultIntValue defValue = new DefaultIntValue(template.getContent());
        result.setIntContent(defValue.startInt);
        // With auto-increment the next value follows the largest value stored for this template,
        // e.g. max 7 gives 8; when the max is 0 or below the code falls back to the start number
        // plus one.
        if (defValue.autoincrement) {
            int maxValue = ModelUtils.getMaxIntContentByTemplate(template);
            result.setIntContent(maxValue > 0 ? maxValue + 1 : defValue.startInt + 1);
        } else if (defValue.previous) {
            // With copy-previous the last entry's value is reused, and that value can itself be
            // null; only when there is no last entry does the start number apply.
            EntryField lastField = ModelUtils.getLastEntryField(template);
            result.setIntContent((lastField != null) ? lastField.getContent().getIntContent() : Integer.valueOf(defValue.startInt));
        } else {
            result.setIntContent(defValue.startInt);
        }
        return result;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    /**
     * Mirrors a template's default: `startInt` comes from the int slot, and the two flags come
     * from the string slot ("auto" or "prev"). At most one flag is set when built from content,
     * since the string matches only one marker.
     */
    public static class DefaultIntValue implements Serializable {
        private int startInt;
        private boolean autoincrement;
        private boolean previous;

        public DefaultIntValue() {
        }

        /**
         * Unboxes the template's int content, so callers must first make sure it is non-null, as
         * `createDefaultEmptyContent` and `getDefaultIntValue` do.
         */
        public DefaultIntValue(FieldContent content) {
            startInt = content.getIntContent();
            autoincrement = StringUtils.equals("auto", content.getStringContent());
            previous = StringUtils.equals("prev", content.getStringContent());
        }
        /**
         * Writes both slots back together, and plain mode clears the string so the content no
         * longer matches either marker.
         */
        public void save(FieldTemplate fieldTemplate) {
            FieldContent content = fieldTemplate.getContent();
            content.setIntContent(startInt);
            if (autoincrement) {
                content.setStringContent("auto");
            } else if (previous) {
                content.setStringContent("prev");
            } else {
                content.setStringContent(null);
            }
        }
        public void setIntAndSave(FieldTemplate fieldTemplate, Integer startInt) {
            this.startInt = startInt;
            save(fieldTemplate);
        }
        /**
         * A single enum value decides both flags, so choosing NONE clears auto-increment and
         * copy-previous at once.
         */
        public void setSpecialValueAndSave(FieldTemplate fieldTemplate, DefSpecialValuesTypes specialValuesType) {
            this.autoincrement = specialValuesType == DefSpecialValuesTypes.AUTO;
            this.previous = specialValuesType == DefSpecialValuesTypes.PREV;
            save(fieldTemplate);
        }
        public DefSpecialValuesTypes getSpecialValue() {
            return this.autoincrement ? DefSpecialValuesTypes.AUTO : this.previous ? DefSpecialValuesTypes.PREV : DefSpecialValuesTypes.NONE;
        }
    }

    /**
     * Empty when the template has no start number, which is how the property sheet tells "no
     * default" apart from a default of 0.
     */
    private Optional<DefaultIntValue> getDefaultIntValue(FieldTemplate template) {
        return template.getContent().getIntContent() != null ?
                Optional.of(new DefaultIntValue(template.getContent()))
                :
                Optional.empty();
    }

    /**
     * Each constant resolves its title through `CommonStrings` once, when it is constructed;
     * `toString` returns that text, so lists of these values show it.
     */
    private enum DefSpecialValuesTypes {
        NONE("none"),
        AUTO("field.int.autoincrement"),
        PREV("field.int.previous");

        private String title;
        DefSpecialValuesTypes(String title) {
            this.title = CommonStrings.getString(title);
        }
        @Override
        public String toString() {
            return title;
        }
    }


    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter fieldsGetter) {
        // These snapshots only fill the initial property values, and each setter callback reloads
        // the template's current state before changing it.
        Optional<DefaultIntValue> defaultIntValue = getDefaultIntValue(fieldTemplate);
        NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(fieldTemplate);
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .addHint(fieldTemplate)
                .add("defaultValue", String.class, defaultIntValue.isPresent() ? String.valueOf(defaultIntValue.get().startInt) : null,
                        val -> {
                            // Falls back to a zeroed, plain-mode value when the template has no
                            // default yet.
                            DefaultIntValue defaultIntValue1 = getDefaultIntValue(fieldTemplate).orElse(new DefaultIntValue());
                            // Numeric text is truncated to an int, e.g. "12.9" becomes 12.
                            if (NumberUtils.isNumber(val)) {
                                defaultIntValue1.setIntAndSave(fieldTemplate, NumberUtils.createNumber(val).intValue());
                            } else {
                                // Non-numeric text in plain mode removes the default entirely; in
                                // auto or prev mode the start number is reset to 0 instead, so the
                                // mode survives.
                                if (defaultIntValue1.getSpecialValue() == DefSpecialValuesTypes.NONE) {
                                    fieldTemplate.getContent().setIntContent(null);
                                } else {
                                    defaultIntValue1.setIntAndSave(fieldTemplate, 0);
                                }
                            }
                        })
                .add("defaultSpecial", DefSpecialValuesTypes.class,
                        defaultIntValue.isPresent() ? defaultIntValue.get().getSpecialValue() : DefSpecialValuesTypes.NONE,
                        val -> {
                            // Picking a special mode on a template without a default also creates
                            // one with start number 0.
                            DefaultIntValue defaultIntValue2 = getDefaultIntValue(fieldTemplate).orElse(new DefaultIntValue());
                            defaultIntValue2.setSpecialValueAndSave(fieldTemplate, val);
                        })
                .addRequired(fieldTemplate).addUnique(fieldTemplate).addReadonly(fieldTemplate)
                .add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator,
                        val -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setGroupSeparator(val)))
                .add("calc", Boolean.class, numberJsonOptions.showCalc,
                        val -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setShowCalc(val)))
                .add("up_down_value", Integer.class, (int)numberJsonOptions.incDelta,
                        val -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setIncDelta(val.intValue())));

        addValidationProperty(builder, fieldTemplate);

        // The unit item starts with the stored unit only when the options have one; a chosen item
        // that is not a `NumberUnits` clears the stored unit.
        UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,
                newItem -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setUnit(newItem instanceof NumberUnits ? (NumberUnits) newItem : null)));

        builder.add(unitMeasurePropertyItem);
        // The custom-unit item is handed the unit item's custom-selection property, so it can
        // react to which unit is picked.
        builder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit,
                unitMeasurePropertyItem.isSelectedCustomUnitProperty(),
                newItem -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setCustomUnit(newItem))));

        return builder.build();
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number value) {
        // Drops any fraction, e.g. 3.7 is shown as "3".
        inputControl.setText(String.valueOf(value.intValue()));
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        // `intValue` truncates toward zero, e.g. 7.8 gives 7 and -7.8 gives -7; a null double
        // clears the content.
        field.getContent().setIntContent(value != null ? Integer.valueOf(value.intValue()) : null);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new IntReportFormatter();
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // Cells render numbers through the same `formatNumber` used elsewhere for this template,
        // so separators and units match the card view.
        StringConverter<Number> converter = TextUtils.creteStringConverter((Number number) -> formatNumber(field, number));
        return new IntTableCell<>(converter);
    }

    @Override
    public Object getObjectValue(EntryField field) {
        // Exposes the boxed Integer, or null, as the generic value.
        return getNumberValue(field);
    }
}
