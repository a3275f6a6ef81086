/*
 * Base class for date-like fields that keeps each value as epoch milliseconds written as a decimal
 * string in the entry's string content. The millis string is read back as a Date, which drives
 * display, sorting, calculations (in seconds), JavaScript Date objects, export and table cells.
 * Subclasses supply the Temporal used by editors, the long and short formatting, the table cell
 * and whether date and/or time formats apply. The template's int content holds the default mode
 * (DEFAULT_VALUE_NULL or DEFAULT_VALUE_NOW). Its JSON options hold optional format patterns,
 * chosen from lists loaded once from a bundled JSON resource keyed by locale.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class DateBaseFieldController<T extends Temporal> extends FieldControllerBase implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField {

    /**
     * These locale-default formats are built once when the class loads and are used whenever the
     * options hold no pattern of their own.
     */
    private static DateFormat fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    private static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Both codes are stored in the template's int content; new templates start with
     * DEFAULT_VALUE_NULL.
     */
    public static final int DEFAULT_VALUE_NULL = 1;
    public static final int DEFAULT_VALUE_NOW = 2;

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Null and "" both count as empty, so this check matches the parse guard in getDateValue.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public String getStringValue(EntryField field) {
        Date date = getDateValue(field);
        // Formats the Date with the template's own patterns when set, otherwise with the
        // subclass's fallback.
        return date!=null ? formatDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) : null;
    }

    @Override
    protected String getStringValueAsListStatus(EntryField field) {
        Date date = getDateValue(field);
        return date!=null ? formatShortDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) : null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    public Date getDateValue(EntryField field) {
        String strContent = field.getContent().getStringContent();
        // Content such as "0" becomes the epoch; content that is not a whole number makes
        // Long.parseLong throw NumberFormatException.
        return StringUtils.isEmpty(strContent) ? null : new Date(Long.parseLong(strContent));
    }

    /**
     * Subclasses can override this to change what compare sees without changing the stored value.
     */
    protected Date getDateValueNormalized(EntryField field) { return getDateValue(field); }

    public void saveDateValue(EntryField field, Date date) {
        // A null date clears the content, which isEmptyValue then reports as empty.
        field.getContent().setStringContent(date != null ? String.valueOf(date.getTime()) : null);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare ranks null below any date, so empty fields sort first in ascending
        // order.
        return ObjectUtils.compare(getDateValueNormalized(field1), getDateValueNormalized(field2));
    }

    protected abstract String formatDate(Date date, DateFieldJsonOption options);
    protected abstract String formatShortDate(Date date, DateFieldJsonOption options);

    protected Date createDefaultDate(FieldTemplate template) {
        // Each call to new Date() captures the current moment, so "now" is taken fresh every time.
        return isDefaultNow(template) ? new Date() : null;
    }

    protected boolean isDefaultNow(FieldTemplate template){
        return template.getContent().getIntContent()==DEFAULT_VALUE_NOW;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        // When the default is "now", the new entry gets the creation time written into its content
        // straight away; otherwise the content stays empty.
        FieldContent content = new FieldContent();
        Date defaultDate = createDefaultDate(template);
        if (defaultDate != null){
            content.setStringContent(String.valueOf(defaultDate.getTime()));
        }
        return content;
    }

    /**
     * An empty field with a "now" default opens its editor on the current time even though nothing
     * is stored yet; with no default the editor gets null.
     */
    protected T getEditDateValue(EntryField field) {
        Date date = getDateValue(field);
        if (date==null){
            date = createDefaultDate(field.getTemplate());
            if (date==null){
                return null;
            }
        }
        // The stored Date goes through a Calendar so that the subclass can build its own Temporal
        // type.
        return createEditDateValue(DateUtils.toCalendar(date));
    }

    protected abstract T createEditDateValue(Calendar cal);

    @Override
    public Double getDoubleValue(EntryField field) {
        Date date = getDateValue(field);
        // Gives the raw milliseconds as a double, or null when empty.
        return date!=null ? (double) date.getTime() : null;
    }

    @Override
    public String getCalcValue(EntryField field) {
        Date date = getDateValue(field);
        return date != null ? String.valueOf(getSecondsForCalc(date)) : null;
    }

    protected long getSecondsForCalc(Date date) {
        // Integer division truncates toward zero: 1500 ms gives 1 and -1500 ms gives -1.
        return date.getTime()/1000;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        Date date = getDateValue(field);
        // Builds a JavaScript Date through its millis constructor; this needs a Rhino context
        // entered on the current thread.
        return date!=null ? Context.getCurrentContext().newObject(scope, "Date", new Object[]{date.getTime()}) : null;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, ILibraryFieldsGetter controller) {
        // Loads the locale format lists before the property items that list them are built.
        loadDateFormats();
        // The enum choice maps onto the int codes: NOW stores DEFAULT_VALUE_NOW and NONE stores
        // DEFAULT_VALUE_NULL.
        FieldPropertiesBuilder propBuilder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", DateDefaultTypes.class,
                        isDefaultNow(template) ?  DateDefaultTypes.NOW : DateDefaultTypes.NONE,
                        anEnum -> template.getContent().setIntContent(anEnum==DateDefaultTypes.NOW ? DEFAULT_VALUE_NOW : DEFAULT_VALUE_NULL))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);
        // These options only set the initial selections; each saver reloads the options before
        // writing.
        DateFieldJsonOption options = getDateJsonOptions(template);
        // Subclasses decide whether date pickers, time pickers or both are offered.
        if (isHaveDateFormat()) {
            propBuilder.add(createDateFormatProperty("date.format.short", template,
                    options.dateTimeFormats.shortDateFormat, getAvailableDateFormats(),
                    (dateTimeFormats, s) -> dateTimeFormats.shortDateFormat = s, shortDateFormat));

            propBuilder.add(createDateFormatProperty("date.format.long", template,
                    options.dateTimeFormats.dateFormat, getAvailableDateFormats(),
                    (dateTimeFormats, s) -> dateTimeFormats.dateFormat = s, fullDateFormat));
        }

        if (isHaveTimeFormat()){
            // Both the short and long time choices fall back to the same SHORT time format when no
            // pattern is set.
            propBuilder.add(createDateFormatProperty("time.format.short", template,
                    options.dateTimeFormats.shortTimeFormat, availableTimeFormats,
                    (dateTimeFormats, s) -> dateTimeFormats.shortTimeFormat = s, timeFormat));

            propBuilder.add(createDateFormatProperty("time.format.long", template,
                    options.dateTimeFormats.timeFormat, availableTimeFormats,
                    (dateTimeFormats, s) -> dateTimeFormats.timeFormat = s, timeFormat));
        }

        // Only subclasses that implement IValidatedField get a validation property.
        if (this instanceof IValidatedField) {
            ((IValidatedField) this).addValidationProperty(propBuilder, template);
        }
        return propBuilder.build();
    }

    protected abstract boolean isHaveDateFormat();

    protected abstract boolean isHaveTimeFormat();

    @NotNull
    public SingleChoiceFieldPropertyItem<String> createDateFormatProperty(String name, final FieldTemplate template, String selectedFormat, List<String> availableFormats, BiConsumer<DateTimeFormats, String> saver, DateFormat defaultFormat) {
        // The list is copied so that inserting "" at index 0 (meaning "use the default") leaves
        // the shared source list unchanged.
        ObservableList<String> formats = FXCollections.observableArrayList(availableFormats);
        formats.add(0, "");

        // stripToEmpty makes a null saved pattern select the "" entry. The converter shows today's
        // date in each pattern, and shows "" as the default format's output plus a "default"
        // label.
        return new SingleChoiceFieldPropertyItem<>(name, String.class, StringUtils.stripToEmpty(selectedFormat),
                f -> {
                    // The options are reloaded on each choice so that patterns saved by the other
                    // format items are kept. trimToNull stores "" as null, which brings back the
                    // default.
                    DateFieldJsonOption opt = getDateJsonOptions(template);
                    saver.accept(opt.dateTimeFormats, StringUtils.trimToNull(f));
                    saveJsonOptions(template, opt);
                }, formats, TextUtils.creteStringConverter(s -> StringUtils.isNotEmpty(s) ?
                new SimpleDateFormat(s).format(new Date()) : defaultFormat.format(new Date())+" - "+ CommonStrings.getString("field.choice.default")));
    }

    public static List<String> getAvailableDateFormats() {
        loadDateFormats();
        // The locale key has the form "en_US"; locales missing from the resource use the en_US
        // list.
        return availableDateFormats.containsKey(Locale.getDefault().toString()) ? availableDateFormats.get(Locale.getDefault().toString()) : availableDateFormats.get("en_US");
    }


    /**
     * These fixed time patterns are offered for every locale.
     */
    private static List<String> availableTimeFormats = Arrays.asList("HH:mm", "h:mm a", "HH:mm:ss", "h:mm:ss a");
    /**
     * Stays null until loadDateFormats reads the resource.
     */
    private static Map<String, List<String>> availableDateFormats = null;

    private static void loadDateFormats() {
        // Only the first call reads the resource; later calls return at once.
        if (availableDateFormats != null){
            return;
        }
        // Gson reads the resource into a map from locale key to pattern list, and an IOException
        // is rethrown unchecked.
        try (InputStream is = MementoApp.app.getClass().getResourceAsStream("/date_formats/date_formats.json")) {
            availableDateFormats = new Gson().fromJson(new JsonReader(new InputStreamReader(is)),
                    new TypeToken<Map<String, List<String>>>() {
                    }.getType());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private enum DateDefaultTypes{
        NONE("date.default.none"), NOW("date.default.now");

        private String title;

        DateDefaultTypes(String title) {
            // The titles are looked up as localized strings once, when the enum constants are
            // created, and toString returns them for display.
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString() {
            return this.title;
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // New date templates start with no default date.
        content.setIntContent(DEFAULT_VALUE_NULL);
        return content;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        // Only the "max" and "min" aggregation functions are accepted.
        return function.getCode().equals("max") || function.getCode().equals("min");
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // A Date is used as is, and a numeric string is read as epoch milliseconds. Any other
        // value, including null, clears the editor.
        Date date = null;
        if (value instanceof Date){
            date = (Date) value;
        } else if (value instanceof String && NumberUtils.isNumber((String) value)){
            date = new Date(Long.parseLong((String) value));
        }
        setCardEditDate(node, date!=null ? createEditDateValue(DateUtils.toCalendar(date)) : null);
    }

    protected void setCardEditDate(Node node, T value) {
        ((ComboBoxBase)node).setValue(value);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return DateFieldJsonOption.class;
    }

    public DateFieldJsonOption getDateJsonOptions(FieldTemplate template){
        return (DateFieldJsonOption) super.getJsonOptions(template);
    }

    public static class DateTimeFormats implements Serializable {
        public String timeFormat;
        public String shortTimeFormat;
        public String dateFormatLang;
        public String dateFormat;
        public String shortDateFormat;
    }

    public static class DateFieldJsonOption extends FieldJsonOptionBase {
        /**
         * The field is initialized so freshly built options never have null formats; the display
         * methods still check for null.
         */
        public DateTimeFormats dateTimeFormats = new DateTimeFormats();

        public int startYear = 1900;
        public int endYear = 2100;
    }

    protected DateFormat getDisplayDateFormat(DateFieldJsonOption options, boolean shortFormat){
        // Missing formats or an empty pattern fall back to the locale default. For example, with
        // shortFormat true and shortDateFormat set to "dd.MM.yyyy", that pattern is used.
        String pattern = options.dateTimeFormats == null ? null : (shortFormat ?
                options.dateTimeFormats.shortDateFormat : options.dateTimeFormats.dateFormat);

        return CommonUtils.isEmpty(pattern) ? (shortFormat ? shortDateFormat : fullDateFormat) : new SimpleDateFormat(pattern);
    }

    protected DateFormat getDisplayTimeFormat(DateFieldJsonOption options, boolean shortFormat){
        String pattern = options.dateTimeFormats == null ? null : (shortFormat ?
                options.dateTimeFormats.shortTimeFormat : options.dateTimeFormats.timeFormat);

        // The time fallback is the SHORT time format whether or not shortFormat is set.
        return CommonUtils.isEmpty(pattern) ? timeFormat : new SimpleDateFormat(pattern);
    }

    public boolean isHaveSeconds(FieldTemplate template){
        DateFieldJsonOption options = getDateJsonOptions(template);
        DateFormat format = getDisplayTimeFormat(options, false);
        // Checks the long time pattern for "ss": "HH:mm:ss" gives true and "HH:mm" gives false.
        return format instanceof  SimpleDateFormat && ((SimpleDateFormat)format).toPattern().contains("ss");
    }

    public DateFormat getDisplayDateFormatFull(FieldTemplate template){
        return getDisplayDateFormat(getDateJsonOptions(template), false);
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Exports the raw millis string, and null for an empty field.
        return (field, options) -> isEmptyValue(field) ? null : String.valueOf(getDateValue(field).getTime());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Date> column = new FieldTableColumn<>(field);
        // Each row shows the Date of its own field, looked up by the template's UUID.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(
                getDateValue(param.getValue().getField(field.getUuid()))));

        column.setCellFactory(param -> createTableCell(field));
        // Committed cell edits are stored through saveDateValue, so a null edit clears the field.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> saveDateValue(inst, v)));
        return column;
    }

    @NotNull
    protected abstract TableCell<Entry, Date> createTableCell(FieldTemplate field);

    @Override
    public Object getObjectValue(EntryField field){
        // The object value is a java.util.Date, or null when empty.
        return getDateValue(field);
    }
}
