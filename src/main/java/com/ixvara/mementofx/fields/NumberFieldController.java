/*
 * Base for number-typed fields: it reads a field's number through the subclass hook getNumberValue
 * and formats it as text, as a unit measure or as a table cell. Per-field settings come from
 * NumberFieldJsonOptions, and they drive both the formatting and the edit row. The edit row is a
 * subclass-made text control tagged "text_input", plus optional step and calculator buttons. The
 * validator, the change listener and setCardEditValue all find that control again by the same id.
 * Subclasses pick the concrete number type by supplying the input control, the value read and
 * write, and the table cell.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CalculatorDialog;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.INumericTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.units.NumberUnits;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Scriptable;

public abstract class NumberFieldController extends FieldControllerBase implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField, IMeasureField, ICalendarField, IValidatedField {
    public static final String IMAGE_TOOLBAR_PLUS = "/images/toolbar/plus2-16.png";

    /**
     * Per-field settings parsed from the template's JSON options; the fluent setters return this
     * so calls can be chained.
     */
    public static class NumberFieldJsonOptions extends FieldJsonOptionBase {
        public boolean showCalc;
        public boolean groupSeparator;
        /**
         * Step used by the plus and minus buttons; a value of 0 hides both buttons.
         */
        public double incDelta = 1;

        public boolean displayConvertUnitButton;

        /**
         * Holds a NumberUnits constant name, not the enum itself, so it stays JSON-friendly;
         * setUnit stores name() or null.
         */
        public String unit; //NumberUnits
        /**
         * Text shown after the number only when unit is the CUSTOM constant.
         */
        public String customUnit;

        public NumberFieldJsonOptions setShowCalc(boolean showCalc) {
            this.showCalc = showCalc;
            return this;
        }

        public NumberFieldJsonOptions setGroupSeparator(boolean groupSeparator) {
            this.groupSeparator = groupSeparator;
            return this;
        }

        public NumberFieldJsonOptions setIncDelta(double incDelta) {
            this.incDelta = incDelta;
            return this;
        }

        public NumberFieldJsonOptions setUnit(NumberUnits unit) {
            this.unit = unit != null ? unit.name() : null;
            return this;
        }

        public NumberFieldJsonOptions setCustomUnit(String customUnit) {
            this.customUnit = customUnit;
            return this;
        }

        /**
         * A field counts as having a unit when the stored name is non-empty; formatNumber and
         * getNumberUnit both branch on this.
         */
        public boolean isHaveUnit() {
            return !CommonUtils.isEmpty(unit);
        }
    }

    @Override
    public NumberUnits getNumberUnit(FieldTemplate field) {
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(field);
        // The stored name is resolved through getSafe, and null is returned when no unit is set.
        return jsonOptions.isHaveUnit() ? NumberUnits.getSafe(jsonOptions.unit) : null;
    }

    @Override
    public String getCustomNumberUnit(FieldTemplate field) {
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(field);
        return jsonOptions.customUnit;
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return NumberFieldJsonOptions.class;
    }

    /**
     * The cast holds because getJsonOptionsClass declares NumberFieldJsonOptions as the options
     * type.
     */
    protected NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate field){
        return (NumberFieldJsonOptions) getJsonOptions(field);
    }

    @Override
    public Node createCardView(EntryField field, Pane fieldsPane) {
        Label view = new Label(getStringValue(field));
        view.setStyle("-fx-font-size:14;");
        return view;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    /**
     * With the default incDelta of 1 the buttons show; setting it to 0 turns them off.
     */
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions jsonOptions){
        return jsonOptions.incDelta != 0;
    }

    /**
     * The control a subclass returns becomes the first child of the edit row and is tagged
     * "text_input" so later lookups can find it.
     */
    protected abstract TextInputControl createTextInputControl(EntryField field);

    /**
     * Builds the edit row as the text control, then optionally plus and minus, then optionally the
     * calculator. The "first" and "last" style classes mark the ends of the button group.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane fieldsLayout) {
        final HBox box = new HBox(2);
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(field.getTemplate());

        final TextInputControl editText = createTextInputControl(field);
        editText.setPromptText(field.getTemplate().getHint());
        // getTextInputControl finds the control through this id, so validation, change listening
        // and value setting all depend on it.
        editText.setId("text_input");

        box.getChildren().add(editText);
        HBox.setHgrow(editText, Priority.ALWAYS);

        // Step buttons need the control to implement INumericTextField because they call its inc
        // method.
        if(editText instanceof INumericTextField && isShowIncDecButtons(jsonOptions)) {
            Button incrButton = new Button();
            incrButton.getStyleClass().addAll("first", "button-next-text-field");
            incrButton.setGraphic(UIUtils.createImageViewWithStyle("icon_plus"));
            incrButton.setOnAction(event -> ((INumericTextField) editText).inc(jsonOptions.incDelta));
            box.getChildren().add(incrButton);

            Button decButton = new Button();
            // The minus button ends the group only when no calculator button follows it.
            if(!jsonOptions.showCalc) {
                decButton.getStyleClass().add("last");
            }
            decButton.getStyleClass().add("button-next-text-field");
            decButton.setGraphic(UIUtils.createImageViewWithStyle("icon_minus"));
            decButton.setOnAction(event -> ((INumericTextField) editText).inc(-jsonOptions.incDelta));
            box.getChildren().add(decButton);
        }

        if(jsonOptions.showCalc) {
            Button calcButton = new Button();
            // The box always holds the text control, so a size above 1 means the step buttons were
            // added and the calculator is last among them.
            if(box.getChildren().size() > 1) {
                calcButton.getStyleClass().add("last");
            }
            calcButton.getStyleClass().add("button-next-text-field");
            calcButton.setGraphic(UIUtils.createImageViewWithStyle("icon_calculator"));
            // Reads the template when clicked rather than capturing its title up front.
            calcButton.setOnAction(event -> showCalculator(field.getTemplate(), editText));
            box.getChildren().add(calcButton);
        }

        setEditWidth(field, box);
        return box;
    }

    @Override
    public Control getControlForValidationDecorator(Node editNode) {
        return getTextInputControl(editNode);
    }

    /**
     * Opens the calculator with the current text; a result is written back only if the dialog
     * returns a value, so cancelling leaves the text unchanged.
     */
    private void showCalculator(FieldTemplate field, final TextInputControl editText) {
        new CalculatorDialog(field.getTitle(), editText.getText()).showAndWait().ifPresent(aDouble -> setNumberToInputControl(editText, aDouble));
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> fieldChangeHandler) {
        // Fires on every text edit, including programmatic ones from setNumberToInputControl.
        getTextInputControl(editNode).textProperty().addListener((observable, oldValue, newValue) -> fieldChangeHandler.call(field));
    }

    @Override
    public String getRawStringValue(EntryField field) {
        Number value = getNumberValue(field);
        // Unformatted toString of the number with no grouping or unit, unlike getStringValue.
        return value != null ? value.toString() : null;
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        Number value = getNumberValue(field);
        return value != null ? value.doubleValue() : null;
    }

    protected abstract Number getNumberValue(EntryField field);

    @Override
    public String getStringValue(EntryField field) {
        Number doubleValue = getNumberValue(field);
        return formatNumber(field.getTemplate(), doubleValue);
    }

    /**
     * Returns null for an empty value. Otherwise it formats with the field's DecimalFormat and,
     * when a unit is set, wraps the result as a measure.
     */
    @Nullable
    protected String formatNumber(FieldTemplate field, Number doubleValue) {
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(field);
        if(doubleValue != null){
            DecimalFormat formatter = getDecimalFormatter(field);
            if(jsonOptions.isHaveUnit()){
                return formatMeasure(formatter, doubleValue, NumberUnits.getSafe(jsonOptions.unit), jsonOptions.customUnit);
            }else{
                return formatter.format(doubleValue);
            }
        }
        return null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return getNumberValue(field) == null;
    }

    /**
     * Builds a fresh default-locale formatter on every call, with the grouping separator forced to
     * a space. For example, 1234567 becomes "1 234 567" when groupSeparator is on and "1234567"
     * when it is off.
     */
    protected DecimalFormat getDecimalFormatter(FieldTemplate field) {
        NumberFieldJsonOptions jsonOptions = getNumberJsonOptions(field);
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setGroupingUsed(jsonOptions.groupSeparator);
        return formatter;
    }

    /**
     * The CUSTOM unit appends the free text after a space, so 12 with customUnit "kg" gives "12
     * kg". Other units go through MeasureFormat with the library's unit symbol.
     */
    protected String formatMeasure(DecimalFormat formatter, Number doubleValue, NumberUnits numberUnits, String customUnit) {
        if(numberUnits == NumberUnits.CUSTOM){
            return formatter.format(doubleValue) + " " + customUnit;
        }else {
            return MeasureFormat.getInstance(formatter, UnitFormat.getInstance()).
                    format(Measure.valueOf(doubleValue.doubleValue(), numberUnits.getUnit()));
        }
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate field) {
        return getDecimalFormatter(field);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare orders null values before any number, so empty fields sort first in
        // ascending order.
        return ObjectUtils.compare((Comparable) getNumberValue(field1), (Comparable) getNumberValue(field2));
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    protected TextInputControl getTextInputControl(Node editNode){
        return ((TextInputControl) editNode.lookup("#text_input"));
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty isValid) {
        // The edit is valid exactly while the text control is non-empty; the binding tracks every
        // keystroke.
        isValid.bind(getTextInputControl(editNode).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable parent) {
        return getDoubleValue(field);
    }

    /**
     * After the base handling, a Number is written directly. A String is parsed, and text that
     * does not parse becomes 0; any other value type leaves the control alone.
     */
    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        super.setCardEditValue(field, editNode, value);
        if(value instanceof Number){
            setNumberToInputControl(getTextInputControl(editNode), (Number) value);
        }else if(value instanceof String){
            double doubleValue = NumberUtils.toDouble(value.toString(), 0d);
            setNumberToInputControl(getTextInputControl(editNode), doubleValue);
        }
    }

    protected abstract void setNumberToInputControl(TextInputControl editNode, Number doubleValue);

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldType) {
        // Inner export accepts values from other number fields, rating fields and script fields.
        return fieldType instanceof NumberFieldController ||
               fieldType instanceof RatingFieldController  || //rating is number also
               fieldType instanceof ScriptFieldControllerBase;
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // Number fields can serve only as an hour or minute duration in calendar views.
        return Arrays.asList(CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN);
    }

    public abstract void setDoubleValue(EntryField field, Double value);

    /**
     * Each cell shows the entry's number for this template's uuid. A committed edit is converted
     * to a Double, or null when cleared, and saved through setDoubleValue.
     */
    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary localLibrary){
        FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getNumberValue(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(localLibrary, field,
                (v, inst) -> setDoubleValue(inst, v != null ? v.doubleValue() : null)));
        return column;
    }

    public abstract NumberTableCell<Entry> createTableCell(FieldTemplate field);

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> fn) {
        return true;
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate field) {
        return ChartDataTable.ChartDataType.number;
    }
}
