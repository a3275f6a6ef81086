/*
 * Implements an integer field edited by picking from a contiguous range of numbers, in cards and
 * in table cells. It reuses the template slots differently from its parent. The int slot holds one
 * of the `INTEGER_LIST_DEFAULT_*` type codes, and the string slot holds `IntegerListOptions` as
 * JSON (min, max, direct input). The real slot holds the fixed default value. Each editor and
 * column rebuilds its choice list from the stored options. Each property callback reloads the
 * options, changes one setting and writes the whole JSON back. Saved values go to the entry's int
 * content through the same combo box that `createCardEdit` returns.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntListFieldController extends IntFieldController {

    /**
     * Default-type codes kept in the template's int slot; `createDefaultEmptyContent` switches on
     * them.
     */
    public static final int INTEGER_LIST_DEFAULT_EMPTY = 0;
    public static final int INTEGER_LIST_DEFAULT_YEAR = 1;
    public static final int INTEGER_LIST_DEFAULT_VALUE = 2;

    /**
     * Range options stored as JSON in the template's string slot under the keys "min", "max" and
     * "direct_input"; a new object describes 0 to 100 without typing.
     */
    public static class IntegerListOptions implements Serializable {
        private static final long serialVersionUID = -2956863319507657568L;

        @SerializedName("min")
        private int minValue = 0;
        @SerializedName("max")
        private int maxValue = 100;
        @SerializedName("direct_input")
        private boolean allowDirectInput = false;

        /**
         * Lists every integer from min to max inclusive, e.g. min 3 and max 5 give [3, 4, 5]; an
         * inverted range gives an immutable empty list.
         */
        private List<Integer> createList() {
            if (minValue > maxValue) {
                return Collections.emptyList();
            }
            List<Integer> result = new ArrayList<>();
            for(int i = minValue; i <= maxValue; ++i) {
                result.add(i);
            }
            return result;
        }
        public void setMinValueAndSave(FieldTemplate fieldTemplate, int minValue) {
            this.minValue = minValue;
            save(fieldTemplate);
        }
        public void setMaxValueAndSave(FieldTemplate fieldTemplate, int maxValue) {
            this.maxValue = maxValue;
            save(fieldTemplate);
        }
        public void setAllowDirectInputAndSave(FieldTemplate fieldTemplate, boolean value) {
            this.allowDirectInput = value;
            save(fieldTemplate);
        }
        /**
         * Serialises the whole object, so every setter persists all three options together.
         */
        public void save(FieldTemplate fieldTemplate) {
            fieldTemplate.getContent().setStringContent(ModelUtils.gson.toJson(this));
        }
    }

    @Override
    public String getTitle() {
        return "field.type.int_list";
    }

    @Override
    public String getCode() {
        return "ft_int_list";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane previewPane) {
        // The combo box is editable only when direct input is allowed; otherwise only listed
        // values can be chosen.
        IntegerListOptions options = getIntegerListOptions(field.getTemplate());
        ComboBox<Integer> comboBox = new ComboBox<>();
        comboBox.setEditable(options.allowDirectInput);
        comboBox.getItems().addAll(options.createList());
        setEditWidth(field, comboBox);
        setEditComboBoxValue(comboBox, field.getContent().getIntContent());
        return comboBox;
    }

    private void setEditComboBoxValue(ComboBox<Integer> comboBox, Integer numberValue) {
        if (numberValue != null) {
            // A value outside the range cannot be selected, so it is written into the editor text
            // instead.
            if (comboBox.getItems().contains(numberValue)) {
                comboBox.getSelectionModel().select(numberValue);
            } else {
                comboBox.getEditor().setText(numberValue.toString());
            }
        }
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        @SuppressWarnings("unchecked")
        ComboBox<Integer> comboBox = (ComboBox<Integer>) editNode;
        // Numbers are truncated to int, e.g. 4.9 selects 4.
        if (value instanceof Number) {
            setEditComboBoxValue(comboBox, ((Number)value).intValue());
        } else if (value instanceof String) {
            // take the first number found in the text
            Pattern p = Pattern.compile("[-]?[0-9]*\\.?[0-9]+");
            Matcher m = p.matcher((String)value);
            if (m.find()) {
                // The matched text is parsed as a double and truncated, e.g. "about -12.7 kg"
                // yields -12; text without digits leaves the combo box unchanged.
                setEditComboBoxValue(comboBox, (int) NumberUtils.toDouble(m.group()));
            }
        }
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // Code 0 or any unknown code matches no case, so the new entry's int stays unset.
        switch (getDefaultValueType(template)) {
            case INTEGER_LIST_DEFAULT_YEAR:
                content.setIntContent(getNowYear());
                break;
            case INTEGER_LIST_DEFAULT_VALUE:
                // Reads the real value of the first of the template's contents, and 0 when it is
                // null.
                content.setIntContent(ObjectUtils.defaultIfNull(template.getContents().get(0).getRealContent(), 0).intValue());
                break;
        }
        return content;
    }
    private int getNowYear() {
        // Uses the current year of the default calendar, time zone and locale.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        try {
            @SuppressWarnings("unchecked")
            ComboBox<Integer> comboBox = (ComboBox<Integer>) editNode;
            // An editable box is read from its typed text, so values outside the list can be
            // saved.
            if (comboBox.isEditable()) {
                // Empty or non-integer text makes `Integer.valueOf` throw NumberFormatException,
                // which the catch turns into a cleared value.
                field.getContent().setIntContent(Integer.valueOf(comboBox.getEditor().getText()));
            } else {
                // With no selection this stores null.
                field.getContent().setIntContent(comboBox.getSelectionModel().getSelectedItem());
            }
        } catch (NumberFormatException e) {
            field.getContent().setIntContent(null);
        }
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty valid) {
        @SuppressWarnings("unchecked")
        ComboBox<Integer> comboBox = (ComboBox<Integer>) editNode;
        if (comboBox.isEditable()) {
            // Only checks that some text was typed; non-numeric text passes this check and is
            // saved as null.
            valid.bind(comboBox.getEditor().textProperty().isNotEmpty());
        } else {
            valid.bind(comboBox.getSelectionModel().selectedItemProperty().isNotNull());
        }
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField baseField, Callback<EntryField, Void> callback) {
        @SuppressWarnings("unchecked")
        ComboBox<Integer> comboBox = (ComboBox<Integer>) editNode;
        if (comboBox.isEditable()) {
            // The listener is bound to whichever source `saveCardEdit` reads, typed text or
            // selection, so the callback fires for the edits that change the saved value.
            comboBox.getEditor().textProperty().addListener((o, oldValue, newValue) -> callback.call(baseField));
        } else {
            comboBox.getSelectionModel().selectedItemProperty().addListener((o, oldValue, newValue) -> callback.call(baseField));
        }
    }

    private IntegerListOptions getIntegerListOptions(FieldTemplate fieldTemplate) {
        // Options come only from the JSON in the template's string slot, the slot that
        // `createDefaultTemplateContent` fills.
        return ModelUtils.gson.fromJson(fieldTemplate.getContent().getStringContent(), IntegerListOptions.class);
    }

    private int getDefaultValueType(FieldTemplate fieldTemplate) {
        // A missing type code counts as `INTEGER_LIST_DEFAULT_EMPTY`.
        return ObjectUtils.defaultIfNull(fieldTemplate.getContent().getIntContent(), 0);
    }
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter fieldsGetter) {
        IntegerListOptions intListOptions = getIntegerListOptions(fieldTemplate);
        // Each callback reloads the options from the template instead of changing
        // `intListOptions`, so one setting's save does not overwrite another's with a stale value.
        return new FieldPropertiesBuilder()
                .add("start", Integer.class, intListOptions.minValue,
                        startValue -> getIntegerListOptions(fieldTemplate).setMinValueAndSave(fieldTemplate, startValue))
                .add("end", Integer.class, intListOptions.maxValue,
                        endValue -> getIntegerListOptions(fieldTemplate).setMaxValueAndSave(fieldTemplate, endValue))
                .add("allowDirectInput", Boolean.class, intListOptions.allowDirectInput,
                        allow -> getIntegerListOptions(fieldTemplate).setAllowDirectInputAndSave(fieldTemplate, allow))
                .addHint(fieldTemplate)
                .add("defaultValue", String.class, fieldTemplate.getContent().getRealContent() != null ?
                                String.valueOf(fieldTemplate.getContent().getRealContent().intValue()) : null,
                        val -> fieldTemplate.getContent().setRealContent(com.ixvara.mementofx.utils.NumberUtils.parseDoubleSafe(val)))
                .addRequired(fieldTemplate).addUnique(fieldTemplate).addReadonly(fieldTemplate)
                .add("thousandsSeparator", Boolean.class, getNumberJsonOptions(fieldTemplate).groupSeparator,
                        val -> saveJsonOptions(fieldTemplate, getNumberJsonOptions(fieldTemplate).setGroupSeparator(val)))
                .build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUuid) {
        // A new template starts as type EMPTY with default options, i.e. a 0–100 list without
        // direct input.
        TemplateContent templateContent = super.createDefaultTemplateContent(templateUuid);
        templateContent.setIntContent(INTEGER_LIST_DEFAULT_EMPTY);
        templateContent.setStringContent(ModelUtils.gson.toJson(new IntegerListOptions()));
        return templateContent;
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions numberFieldJsonOptions) {
        // Stepping buttons are always hidden, since values come from the list.
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Number> valueCol = new FieldTableColumn<>(field);
        // Each row shows the entry's int content for this field's uuid, null when unset.
        valueCol.setCellValueFactory(param ->
                new SimpleObjectProperty<>(param.getValue().getField(field.getUuid()).getContent().getIntContent()));
        IntegerListOptions integerListOptions = getIntegerListOptions(field);
        // A single list, built once from the stored options, is shared by the combo boxes of every
        // cell in the column.
        ObservableList<Number> values = FXCollections.observableArrayList(integerListOptions.createList());
        valueCol.setCellFactory((Callback<TableColumn<Entry, Number>, TableCell<Entry, Number>>) param -> {
            ComboBoxTableCell<Entry, Number> cell = new ComboBoxTableCell<>(new NumberStringConverter(), values);
            cell.setComboBoxEditable(integerListOptions.allowDirectInput);
            return cell;
        });

        // Committed values go through `setDoubleValue`, so a decimal value entered in the cell is
        // truncated to an int before it is stored.
        EventHandler<TableColumn.CellEditEvent<Entry, Number>> onEditCommit = TableUtils.createOnEditHandler(library, field,
                (val, inst) -> this.setDoubleValue(inst, val.doubleValue()));
        valueCol.setOnEditCommit(onEditCommit);
        return valueCol;
    }

}
