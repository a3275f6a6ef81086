/*
 * Defines the shared behaviour of every field type. A static registry maps each type's code to one
 * controller instance, and callers look a controller up by that code to render, edit, compare,
 * export, report and filter a field's values. Most methods are defaults that subclasses override,
 * and several chain to each other: overriding getStringValue also changes list status text, raw
 * values and object values, card edit falls back to card view, and edit title position falls back
 * to view title position. Per-template options are stored as JSON and decoded into the class named
 * by getJsonOptionsClass; per-value attributes are decoded the same way into getAttributesClass.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DefaultFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public abstract class FieldControllerBase {
    /**
     * Keyed by getCode. Because it is a LinkedHashMap, listTypes returns the types in the order
     * the static block registers them.
     */
    private final static Map<String, FieldControllerBase> controllersMap = new LinkedHashMap<>();

    static {
        // Runs once when the class is loaded. Each controller is a single shared instance, so any
        // state a controller keeps is shared by every field of that type.
        register(new StringFieldController(),
                new IntFieldController(),
                new RealFieldController(),
                new MoneyFieldController(),
                new ImageFieldController(),
                new DateFieldController(),
                new DateTimeFieldController(),
                new TimeFieldController(),
                new DurationFieldController(),
                new BooleanFieldController(),
                new SingleChoiceFieldController(),
                new MultiChoiceFieldController(),
                new RadioFieldController(),
                new CheckboxesFieldController(),
                new TreeFieldController(),
                new DynamicListFieldController(),
                new TagsFieldController(),
                new FileFieldController(),
                new RatingFieldController(),
                new PasswordFieldController(),
                new PhoneFieldController(),
                new URLFieldController(),
                new EmailFieldController(),
                new LinkToEntryFieldController(),
                new LookupFieldController(),
                new EmbeddedObjectFieldController(),
                new ContactFieldController(),
                new BarcodeFieldController(),
                new IntListFieldController(),
                new AudioFieldController(),
                new PaintFieldController(),
                new MapFieldController(),
                new CalcFieldController(),
                new JavaScriptFieldController(),
                new ButtonFieldController(),
                new RichTextFieldController(),
                new SubheaderFieldController(),
                new ColorFieldController()
                ,new UserFieldController());
    }

    /**
     * Returns the map's live values view, not a copy, so it reflects the registry as it stands.
     */
    public static Collection<FieldControllerBase> listTypes() {
        return controllersMap.values();
    }

    private static void register(FieldControllerBase... controllers) {
        // If a later controller has the same code, it replaces the earlier one in the map, but the
        // entry keeps the earlier key's position in iteration order.
        for (FieldControllerBase controller : controllers) controllersMap.put(controller.getCode(), controller);
    }

    /**
     * Returns null when no controller was registered under the given code.
     */
    public static FieldControllerBase getController(String code) {
        return controllersMap.get(code);
    }

    public enum FieldTitlePosition {
        NONE,
        ABOVE,
        LEFT,
        LEFT_TOP,
        LEFT_CENTER,
        INVISIBLE_LEFT
    }

    /**
     * Unique code, which field uses as type in db
     *
     * @return unique field type code
     */
    public abstract String getCode();

    /**
     * get field string value (for view)
     *
     * @param field field
     * @return string value
     */
    public abstract String getStringValue(EntryField field);

    /**
     * return true if no values and empty
     *
     * @param field field
     * @return empty flag
     */
    public abstract boolean isEmptyValue(EntryField field);

    /**
     * Default implementation returns null
     */
    public String getListThumbURI(EntryField field) {
        return null;
    }

    public abstract Node createCardView(EntryField field, Pane parent);

    /**
     * <p>by default - createCardView
     */
    public Node createCardEdit(EntryField field, Pane parent) {
        // Types without a distinct editor show their read-only view node in edit mode as well.
        return createCardView(field, parent);
    }

    /**
     * Some control must require own setEditValue value
     *
     * @param node  edit node
     * @param value value (depends on control type )
     */
    public void setCardEditValue(EntryField field, Node node, Object value) {
    }

    /**
     * If control has own specifics to apply some editor dependent settings
     *
     * @param node  edit node
     * @param field field
     */
    public void saveCardEdit(Node node, EntryField field) {
    }

    /**
     * @param node     edit node
     * @param property validity property to bind
     * @return false if not support
     */
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Returning false tells the caller that no validity binding was made, so the property is
        // left untouched.
        return false;
    }

    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT;
    }

    /**
     * <p>by default take value from getViewFieldTitlePosition
     */
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        // Only the view position needs overriding when editing should lay the title out the same
        // way.
        return getViewFieldTitlePosition(field);
    }

    public boolean isSorted() {
        return true;
    }

    public boolean isGrouped() {
        return true;
    }

    public abstract int compare(EntryField field1, EntryField field2);

    protected String getStringValueAsListStatus(EntryField field) {
        // Overriding this changes only the text createListStatusView shows, not getStringValue
        // itself.
        return getStringValue(field);
    }

    public Node createListStatusView(EntryField field) {
        // The label is right-aligned and drawn at font size 12 whatever the field type.
        Label label = new Label(getStringValueAsListStatus(field));
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setStyle("-fx-font-size:12;");
        return label;
    }

    //длина поля для редактирования для сложных полей в cardview
    protected int getEditWidthDefault(EntryField field) {
        // The base width is 263. A title placed above the control frees the left column, so 120 is
        // added: ABOVE gives 383, and every other position keeps 263.
        int width = 263;

        if (getEditFieldTitlePosition(field) == FieldTitlePosition.ABOVE) {
            width += (120);
        }
        return width;
    }

    protected void setEditWidth(EntryField field, Region region) {
        // The minimum is 100, while the preferred and maximum widths are Integer.MAX_VALUE, so the
        // region stretches to fill whatever width its parent allows.
        region.setMinWidth(100);
        region.setPrefWidth(Integer.MAX_VALUE);
        region.setMaxWidth(Integer.MAX_VALUE);
    }

    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        return new FieldContent();
    }

    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        // The same template UUID is written as both the field UUID and the owner UUID.
        TemplateContent tc = new TemplateContent();
        tc.setFieldUUID(templateUUID);
        tc.setOwnerUUID(templateUUID);
        return tc;
    }

    /**
     * <p>by default returns FieldJsonOptionBase
     */
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return FieldJsonOptionBase.class;
    }

    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        // Needs a public no-argument constructor on the options class. Reflection failures
        // propagate to getJsonOptions, which wraps them.
        return getJsonOptionsClass().newInstance();
    }

    public FieldJsonOptionBase getJsonOptions(FieldTemplate template) {
        // A null or empty options string yields a fresh default instance instead of being parsed.
        if (!StringUtils.isEmpty(template.getOptionsJson())) {
            try {
                // Malformed JSON surfaces as an unchecked RuntimeException that wraps the original
                // cause.
                return gson.fromJson(template.getOptionsJson(), getJsonOptionsClass());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                return createDefaultFieldJsonOption();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void saveJsonOptions(FieldTemplate template, FieldJsonOptionBase options) {
        // Serializes the runtime type of the options, so subclass fields are written. They are
        // read back only if getJsonOptionsClass names that same class.
        template.setOptionsJson(gson.toJson(options));
    }

    public boolean isCanHaveValue() {
        return true;
    }

    public IFieldFilter getFilter() {
        return null;
    }

    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return Collections.emptyList();
    }

    /**
     * Base class for the per-template options decoded by getJsonOptions. Subclasses add fields,
     * and the setters return this so calls can be chained.
     */
    public static class FieldJsonOptionBase {
        public String fieldDelimiter;

        public String validation;

        public FieldJsonOptionBase() {
        }

        public FieldJsonOptionBase setFieldDelimiter(String delimiter) {
            this.fieldDelimiter = delimiter;
            return this;
        }

        public FieldJsonOptionBase setValidation(String validation) {
            this.validation = validation;
            return this;
        }
    }

    /**
     * Получить значение поля как строку, (но оно может быть в тегах)
     */
    public String getRawStringValue(EntryField field) {
        return getStringValue(field);
    }

    public Object getObjectValue(EntryField field) {
        return getStringValue(field);
    }

    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Reads the field's own stored string directly instead of going through this controller's
        // getStringValue, so overrides of that method do not affect scripts.
        return field.getStringValue();
    }

    public boolean isVisible(EntryField field) {
        return true;
    }

    /**
     * по-умолчанию всем полям доступны роли NOT_USAGE, USAGE_IN_TITLE, USAGE_IN_HINT, USAGE_IN_STATUS
     *
     * @return список допустимых мест показа значения поля
     */
    public FieldUsage[] listRoles() {
        // A new array is built on each call, so callers may change it without affecting other
        // callers.
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    public IFieldExporter getExporter() {
        return new DefaultFieldExporter();
    }

    /**
     * At default just FieldExporter
     *
     * @return exporter
     */
    public IFieldExporter getInnerExporter() {
        return getExporter();
    }

    //смогут ли поля такого класса импортировать значения из этого
    public boolean isSupportInnerExportValueFrom(FieldControllerBase from) {
        // Compares exact runtime classes, so a subclass of this controller's class does not count
        // as a match.
        return from.getClass().equals(getClass());
    }

    public abstract String getTitle();

    /**
     * Dependency types supported by the field
     */
    public List<IFieldDependType> getSupportDepends() {
        // Builds a new list on each call that holds only the visibility dependency.
        return Arrays.asList(new VisibleFieldDependType());
    }

    protected EntryLayoutBuilder getEditEntryLayoutBuilder(Node parent) {
        // Requires the node to be attached to a scene. The method returns null when the scene has
        // no window or the window is not an editing stage that exposes a layout builder.
        Window window = parent.getScene().getWindow();
        if (window instanceof IEditEntryLayoutBuilderStage) {
            return ((IEditEntryLayoutBuilderStage) window).getEntryLayoutBuilder();
        }
        return null;
    }

    private final static Gson gson = new Gson();

    /**
     * Return extra attributes class for serialization
     */
    protected Class<?> getAttributesClass() {
        return null;
    }

    public @Nullable
    Object getAttributes(FieldContent content) {
        // Returns null when the type defines no attributes class or the content has no stored
        // attributes; otherwise the JSON is decoded into that class.
        if (getAttributesClass() != null && !CommonUtils.isEmpty(content.getAttr()))
            return gson.fromJson(content.getAttr(), getAttributesClass());
        return null;
    }

    public void setAttributes(FieldContent content, Object attr) {
        // Passing null clears the stored attributes instead of writing a JSON null.
        content.setAttr(attr != null ? gson.toJson(attr) : null);
    }

    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter();
    }

    /**
     * При реализации необходимо также переопределить и setEditFieldChangeListener
     */
    public IFieldGroupBuilder getGroupBuilder() {
        // A null result means the type offers no grouping.
        return null;
    }

    /**
     * Implement when getGroupBuilder is implemented
     *
     * @param editView редактируемое поле
     * @param listener
     */
    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
    }

    public boolean isCanBeUnique() {
        return true;
    }

    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> column = new FieldTableColumn<String>(field);
        // Looks up the entry's field by the template's UUID and shows its stored string, so the
        // column displays plain text whatever the field type.
        column.setCellValueFactory((cell) -> new ReadOnlyStringWrapper(cell.getValue().getField(field.getUuid()).getStringValue()));
        return column;
    }

    public boolean isCanBeReadonly() {
        return true;
    }

    public boolean isSupportPrefill() {
        return true;
    }

    public boolean isSupportBulkEdit() {
        return true;
    }

    /**
     * extra check for field value support
     *
     * @param function
     */
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return false;
    }

    public boolean isSupportAggregationResultFormat() {
        return false;
    }

    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.string;
    }

    /**
     * callback for changes in template
     *
     * @param allTemplates current template list
     * @param template     current field template
     */
    public void onChangeTemplate(LocalLibrary library, List<FieldTemplate> allTemplates, FieldTemplate template) {
    }
}
