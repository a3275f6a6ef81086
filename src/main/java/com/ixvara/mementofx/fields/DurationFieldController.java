/*
 * Controller for a duration field type, whose value is stored as a real number and read as a whole
 * count of milliseconds wherever it is formatted. Per-template JSON options set the smallest and
 * largest time unit shown and whether text is written as a clock-style pattern or as words. Those
 * options drive the card view, the card editor, table cells and the `Format` returned for numeric
 * use. The property sheet edits the options and a default value that is scaled by a chosen unit
 * and stored in the template's content. New entries copy that default in
 * `createDefaultEmptyContent`.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DurationFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.DurationFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.reports.formatters.DurationReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.mementofx.ui.table.DurationTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.TimeUnits;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class DurationFieldController extends FieldControllerBase implements ICalendarField, IIndexField, IFieldDoubleValue, IImportedField, ICalcValue {

    /**
     * Codes kept in `DurationFieldJsonOptions.format`; any value other than `DISPLAY_FORMAT_LONG`
     * takes the short, pattern-based branch of `formatDuration`.
     */
    public static final int DISPLAY_FORMAT_SHORT = 0;
    public static final int DISPLAY_FORMAT_LONG = 1;

    /**
     * Returns the raw stored real, which is null when the field is empty.
     */
    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(final FieldTemplate template) {
        // The `format` method casts its argument to `Double` and truncates it to a long before
        // formatting, so any other type throws `ClassCastException`. Options are read from the
        // template on every call.
        return new Format() {
            @Override
            public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
                toAppendTo.append(formatDuration(template, ((Double)obj).longValue()));
                return toAppendTo;
            }

            @Override
            public Object parseObject(String source, @NotNull ParsePosition pos) {
                return null;
            }
        };
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    /**
     * Options are serialized per template. With the defaults shown, a value is shown from hours
     * down to seconds in the long, word-based form.
     */
    public static class DurationFieldJsonOptions extends FieldJsonOptionBase {
        public TimeUnits maxAccuracy = TimeUnits.HOUR;
        public TimeUnits minAccuracy = TimeUnits.SECOND;
        public int format = DISPLAY_FORMAT_LONG;
    }

    private String formatDuration(FieldTemplate template, long duration) {
        DurationFieldJsonOptions options = getDurationJsonOptions(template);
        return formatDuration(duration, options);
    }

    /**
     * The short branch builds a `DurationFormatUtils` pattern, walking from the max unit's ordinal
     * down to the min unit's. The first symbol gets no separator, `MILLISECOND` is joined with "."
     * and every other unit with ":". If min's ordinal is above max's, the loop does not run and
     * the pattern is empty.
     */
    public static String formatDuration(long duration, DurationFieldJsonOptions options) {
        if (options.format == DISPLAY_FORMAT_LONG) {
            return formatDurationLong(duration, options.minAccuracy, options.maxAccuracy);
        } else {
            StringBuilder format = new StringBuilder();
            for(int i = options.maxAccuracy.ordinal(); i>= options.minAccuracy.ordinal(); i--) {
                TimeUnits unit = TimeUnits.values()[i];
                if (format.length() > 0) {
                    format.append(unit == TimeUnits.MILLISECOND ? "." : ":");
                }
                format.append(unit.getFormatSymbol());
            }

            // Negative durations are clamped to zero before formatting, so they print as all zeros
            // in the short form.
            return DurationFormatUtils.formatDuration(Math.max(0, duration), format.toString());
        }
    }

    /**
     * Splits the duration into per-unit counts, limited to units whose ordinal lies between
     * `minAccuracy` and `maxAccuracy`. It then appends each non-zero count from the highest
     * ordinal down, separated by spaces. When every count is zero, for example a duration of 0, it
     * falls back to `minAccuracy` formatted with 0, so the result is never empty.
     */
    public static String formatDurationLong(long duration, TimeUnits minAccuracy, TimeUnits maxAccuracy) {
        int[] timeByUnits = DateUtils.splitDurationByUnits(duration, timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() && timeUnit.ordinal() <= maxAccuracy.ordinal());
        StringBuilder str = new StringBuilder();

        for(int i = TimeUnits.values().length -1; i>=0; i--) {
            TimeUnits unit = TimeUnits.values()[i];
            if (timeByUnits[unit.ordinal()] > 0) {
                if (str.length() > 0) {
                    str.append(" ");
                }
                str.append(unit.formatLong(timeByUnits[unit.ordinal()]));
            }
        }
        return str.length() > 0 ? str.toString() : minAccuracy.formatLong(0);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return DurationFieldJsonOptions.class;
    }

    @Override
    public String getCode() {
        return "ft_duration";
    }

    @Override
    public String getStringValue(EntryField field) {
        return field.getContent().getRealContent() != null ?
                formatDuration(field.getTemplate(), field.getContent().getRealContent().longValue()) : null;
    }

    /**
     * Script calculations get the value as an integer string; any fractional part of the stored
     * double is truncated by `longValue()`.
     */
    @Override
    public String getCalcValue(EntryField field) {
        return field.getContent().getRealContent() != null ?
                String.valueOf(field.getContent().getRealContent().longValue()) : null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getRealContent() == null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    /**
     * `ObjectUtils.compare` is null-safe and orders a null, or empty, duration before any number.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        return ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
    }

    /**
     * A null value is shown in the editor as 0.0, so opening and saving an empty field stores zero
     * rather than leaving it empty.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Double duration = getDoubleValue(field);
        GridPane gridpane = createDurationEditTextFields(duration, field.getTemplate());
        setEditWidth(field, gridpane);
        return gridpane;
    }

    @NotNull
    public DurationTextField createDurationEditTextFields(Double duration, FieldTemplate template) {
        DurationFieldJsonOptions options = getDurationJsonOptions(template);
        return new DurationTextField(
                options.minAccuracy,
                options.maxAccuracy,
                duration != null ? duration : 0.0);
    }

    /**
     * The node must be the `DurationTextField` built by `createDurationEditTextFields`. The
     * primitive value means this save always stores a number and never null.
     */
    @Override
    public void saveCardEdit(Node node, EntryField field) {
        double duration = ((DurationTextField)node).getValue();
        field.getContent().setRealContent(duration);
    }

    @Override
    public String getTitle() {
        return "field.type.duration";
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        return Arrays.asList(CalendarRoles.DURATION_TIME);
    }

    @Override
    public IFieldExporter getExporter() {
        return new DurationFieldExporter();
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, ILibraryFieldsGetter controller) {

        // Options are loaded once for the initial values, but each saver below reloads them from
        // the template. This keeps a change to one property from overwriting another property
        // saved in the meantime.
        DurationFieldJsonOptions options = getDurationJsonOptions(template);

        // Shared, mutable choice list for the max unit. The min property's saver refills it, so it
        // must be declared before both properties.
        final ObservableList<TimeUnits> maximumUnits = FXCollections.observableArrayList();
        fillAllowMaximumUnits(maximumUnits, options.minAccuracy);

        final SingleChoiceFieldPropertyItem<TimeUnits> maximumTimeUnitProperty =
                createUnitPrecisionProperties("duration.unit.maximum", options.maxAccuracy, tu -> {
                    DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                    durationOptions.maxAccuracy = tu;
                    template.getController().saveJsonOptions(template, durationOptions);
                }, maximumUnits);

        // When min changes, the allowed max units are recomputed as every unit whose ordinal is at
        // least the new min. If the saved max is no longer allowed, the max selection is moved to
        // the new min. This saver refers to `maximumTimeUnitProperty`, which is why the max
        // property is created first.
        final SingleChoiceFieldPropertyItem<TimeUnits> minimumTimeUnitProperty =
                createUnitPrecisionProperties("duration.unit.minimum", options.minAccuracy, tu -> {
                    DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                    durationOptions.minAccuracy = tu;
                    template.getController().saveJsonOptions(template, durationOptions);

                    //correct maximum units
                    fillAllowMaximumUnits(maximumUnits, tu);
                    if (!maximumUnits.contains(durationOptions.maxAccuracy)) {
                        maximumTimeUnitProperty.setValue(tu);
                    } else {
                        maximumTimeUnitProperty.setValue(durationOptions.maxAccuracy);
                    }
                },  FXCollections.observableArrayList(TimeUnits.values() ));


        SingleChoiceFieldPropertyItem<Integer> formatProperty =
                new SingleChoiceFieldPropertyItem<>("duration.format", Integer.class, options.format, f -> {
                    DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                    durationOptions.format = f;
                    template.getController().saveJsonOptions(template, durationOptions);
                }, FXCollections.observableArrayList(DISPLAY_FORMAT_SHORT, DISPLAY_FORMAT_LONG),
                    TextUtils.creteStringConverter(f ->
                            CommonStrings.getString(f == DISPLAY_FORMAT_SHORT ? "field.property.duration.format_short" : "field.property.duration.format_long")));

        // This unit choice is never saved (its saver does nothing). It only scales the default
        // value typed next to it, and it starts at `MILLISECOND` so the initial text matches the
        // stored value.
        SingleChoiceFieldPropertyItem<TimeUnits> defaultPropertyUnit = createUnitPrecisionProperties("duration.default.unit", TimeUnits.MILLISECOND, tu -> {}, FXCollections.observableArrayList(TimeUnits.values()) );

        // The text is the stored default as a whole number in the stored base, not in the chosen
        // unit; its own saver is empty because the listener below writes the content.
        final FieldPropertyItem defaultPropertyValue = new FieldPropertyItem<String>("defaultValue", String.class,
                template.getContent().getRealContent() != null ? String.valueOf(template.getContent().getRealContent().longValue()) : null,
            o -> {});


        // These casts rely on the property items exposing `SimpleObjectProperty` instances through
        // `getObservableValue()`.
        SimpleObjectProperty<String> defaultValue = (SimpleObjectProperty<String>) defaultPropertyValue.getObservableValue().get();
        SimpleObjectProperty<TimeUnits> defaultUnit = (SimpleObjectProperty<TimeUnits>) defaultPropertyUnit.getObservableValue().get();

        // Only digit-only text sets a default, as text times the selected unit's round value. For
        // example, "5" with a unit whose round value is 1000 stores 5000.0. Empty, null, signed or
        // decimal text fails `isDigits` and clears the default to null.
        defaultValue.addListener((observable, oldValue, newValue) ->
                template.getContent()
                        .setRealContent(NumberUtils.isDigits(newValue) ?
                                (double)(NumberUtils.toLong(newValue, 0) * defaultUnit.get().getRoundValue()) : null ));

        // Changing the unit rescales the current text: "5" switched to a unit with round value
        // 60000 stores 300000.0. Non-digit text leaves the stored default unchanged.
        defaultUnit.addListener((observable, oldValue, newValue) -> {
            if (NumberUtils.isDigits(defaultValue.get())) {
                template.getContent()
                        .setRealContent((double)(newValue.getRoundValue() * NumberUtils.toLong(defaultValue.get(), 0)));
            }
        });



        // The order of the `add` calls is the order in which the properties appear in the sheet.
        return new FieldPropertiesBuilder()
                .addHint(template)
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add(minimumTimeUnitProperty)
                .add(maximumTimeUnitProperty)
                .add(formatProperty)
                .add(defaultPropertyValue)
                .add(defaultPropertyUnit)
                .build();
    }

    /**
     * Replaces the list contents rather than the list, so the max property keeps the same list
     * instance and sees the new choices.
     */
    private void fillAllowMaximumUnits(ObservableList<TimeUnits> maximumUnits, TimeUnits tu) {
        maximumUnits.clear();
        for(int i = tu.ordinal(); i< TimeUnits.values().length; i++) {
            maximumUnits.add(TimeUnits.values()[i]);
        }
    }

    public DurationFieldJsonOptions getDurationJsonOptions(FieldTemplate template) {
        return (DurationFieldJsonOptions) getJsonOptions(template);
    }

    /**
     * Labels each unit from a resource key built as "uom_" plus the lower-cased enum name, using
     * `Locale.ROOT` so the key does not depend on the default locale.
     */
    public SingleChoiceFieldPropertyItem<TimeUnits> createUnitPrecisionProperties(String name, TimeUnits selectedUnit,
                                                                                  Consumer<TimeUnits> saver,
                                                                                  ObservableList<TimeUnits> units) {
        return new SingleChoiceFieldPropertyItem<>(name, TimeUnits.class, selectedUnit, saver, units,
                TextUtils.creteStringConverter(t -> CommonStrings.getString("uom_" + t.name().toLowerCase(Locale.ROOT)) ));
    }

    /**
     * Only `String` values are applied; non-numeric text becomes 0. The value is split into the
     * unit range from the options and written to the editor's text fields, looked up by id `"#" +
     * unit.name()`. Units without such a field are skipped.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        if (value instanceof String) {
            Double duration = NumberUtils.toDouble(value.toString(), 0);
            DurationFieldJsonOptions options = getDurationJsonOptions(field.getTemplate());

            int[] timeByUnits = DateUtils.splitDurationByUnits(duration.longValue(), timeUnit -> timeUnit.ordinal() >= options.minAccuracy.ordinal()
                    && timeUnit.ordinal() <= options.maxAccuracy.ordinal());

            for(TimeUnits unit : TimeUnits.values()) {
                TextField textField = (TextField) node.lookup("#" + unit.name());
                if (textField != null) {
                    textField.setText(String.valueOf(timeByUnits[unit.ordinal()]));
                }
            }
        }
    }

    /**
     * Besides the types accepted by the base class, values may also be taken from number fields
     * and script fields.
     */
    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        return super.isSupportInnerExportValueFrom(type) || type instanceof NumberFieldController ||
                type instanceof ScriptFieldControllerBase;
    }

    /**
     * Scripts receive the stored `Double`, or null when the field is empty.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return getDoubleValue(field);
    }

    /**
     * Starts from a constant true and ANDs in "text not empty" for each unit field found by id.
     * The edit is therefore valid only when every unit field has text, and always valid if none
     * are found.
     */
    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        BooleanBinding booleanBinding = Bindings.createBooleanBinding(() -> true);
        for(TimeUnits unit : TimeUnits.values()) {
            TextField textField = (TextField) node.lookup("#" + unit.name());
            if (textField != null) {
                booleanBinding = Bindings.and(booleanBinding, textField.textProperty().isNotEmpty());
            }
        }
        property.bind(booleanBinding);
        return true;
    }

    /**
     * Every unit field triggers the listener on each text change, so one edit can fire it several
     * times while typing.
     */
    @Override
    public void setEditFieldChangeListener(Node node, final EntryField field, final Callback<EntryField, Void> listener) {
        for(TimeUnits unit : TimeUnits.values()) {
            TextField textField = (TextField) node.lookup("#" + unit.name());
            if (textField != null) {
                textField.textProperty().addListener((observable, oldValue, newValue) -> listener.call(field));
            }
        }
    }

    /**
     * New entries start with the template's default duration, which may be null and leaves them
     * empty.
     */
    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        content.setRealContent(template.getContent().getRealContent());
        return content;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DurationReportFormatter(fieldTemplate);
    }

    @Override
    public IFieldFilter getFilter() {
        return new DurationFieldFilter();
    }

    /**
     * Options are captured once when the column is built, so cells keep the old unit range and
     * format until the column is recreated.
     */
    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, final LocalLibrary library) {
        DurationFieldJsonOptions options = getDurationJsonOptions(field);
        FieldTableColumn<Double> column = new FieldTableColumn<>(field);
        column.setCellFactory(param -> new DurationTableCell<>(
                options.minAccuracy,
                options.maxAccuracy,
                TextUtils.creteStringConverter(duration -> formatDuration(duration.longValue(), options))));
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getDoubleValue(param.getValue().getField(field.getUuid()))) );
        // Committed table edits are written straight into the entry's real content.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) -> inst.getContent().setRealContent(val)));
        return column;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.number;
    }
}
