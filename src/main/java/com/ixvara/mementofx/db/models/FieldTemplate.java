/*
 * Describes one field of a library: its title, type code, content templates, usage role, layout
 * flags and several options kept as JSON strings, all persisted through Gson under the
 * SerializedName keys. The controller is transient, so it is not serialized and must be looked up
 * again from the type code. create does this after parsing, and setController() does it for
 * instances built another way. toJson and createModel go the other way and wrap the JSON with the
 * uuid in a FieldTemplateModel3. getChartDataType delegates to the controller and needs it set
 * first.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

public class FieldTemplate implements Comparable<FieldTemplate>, ITitledObject, ChartDataTable.IGoogleChartDataTypeOwner {

    @SerializedName("u")
    private String uuid;
    @SerializedName("tt")
    private String title;
    @SerializedName("hint")
    private String hint;

    @SerializedName("type")
    private String typeCode;

    @SerializedName("readonly")
    private boolean readonly;
    /**
     * Not serialized, so it stays null after plain Gson parsing until create or setController
     * fills it.
     */
    private transient FieldControllerBase controller;

    /**
     * Holds the content templates; getContent reads only the first element.
     */
    @SerializedName("cnt")
    private List<TemplateContent> content;

    /**
     * A single value, so a field has one role at a time, such as title, hint, status, icon or
     * hidden; isTitle, isHint, isStatus, isIcon and isHidden each compare against it.
     */
    @SerializedName("usg")
    private FieldUsage usage;

    @SerializedName("num")
    private int number;

    @SerializedName("order")
    private int order;

    @SerializedName("lib")
    private String libUUID;

    @SerializedName("r")
    private boolean required;

    @SerializedName("unique")
    private boolean unique;

    @SerializedName("stats")
    private String aggrJson;

    @SerializedName("depend")
    private String dependJson;

    @SerializedName("disp_title")
    private boolean displayTitle;

    @SerializedName("entry_color")
    private boolean entryColor;

    @SerializedName("show_in_table")
    private boolean showInTable;

    @SerializedName("column_width")
    private int tableColumnWidth;

    /**
     * Stored as an index into CalendarRoles.values(); getCalendarRole maps it back.
     */
    @SerializedName("week_event")
    private int weekEventTime;

    @SerializedName("autofill")
    private String autofillJson;

    @SerializedName("card_align")
    private int cardAlign;

    @SerializedName("json_options")
    private String optionsJson;

    public FieldTemplate() {
    }

    public FieldTemplate(String uuid, String title) {
        this.uuid = uuid;
        this.title = title;
    }

    /**
     * Builds a new field of the controller's type. typeCode comes from the controller, and content
     * holds the single default TemplateContent. The field starts with its title displayed, shown
     * in the table, with column width 100. Arrays.asList gives a fixed-size list, so adding
     * through getContents() on such an instance throws until setContents replaces the list.
     */
    public FieldTemplate(String uuid, String title, FieldControllerBase controller, String libUUID) {
        this.uuid = uuid;
        this.title = title;
        this.controller = controller;
        this.typeCode = controller.getCode();
        this.content = Arrays.asList(controller.createDefaultTemplateContent(uuid));
        this.usage = FieldUsage.NOT_USAGE;
        this.libUUID = libUUID;
        this.displayTitle = true;
        this.showInTable = true;
        this.tableColumnWidth = 100;
    }

    /**
     * Resolves the controller from the current typeCode; call it again after setTypeCode so the
     * type code and the controller still match.
     */
    public void setController(){
        setController(FieldControllerBase.getController(getTypeCode()));
    }

    public void setController(FieldControllerBase controller) {
        this.controller = controller;
    }

    /**
     * Delegates to the JSON overload with the model's mJsonModel string.
     */
    public static FieldTemplate create(Gson gson, FieldTemplateModel3 model){
        return create(gson, model.mJsonModel);
    }

    /**
     * Parses the JSON and then resolves the transient controller from the parsed type code, so
     * templates loaded here are ready for calls that use the controller.
     */
    public static FieldTemplate create(Gson gson, String json){
        FieldTemplate t = gson.fromJson(json, FieldTemplate.class);
        t.controller = FieldControllerBase.getController(t.typeCode);
        return t;
    }

    /**
     * Serializes with the shared ModelUtils.gson instance; the transient controller is left out.
     */
    public String toJson(){
        return ModelUtils.gson.toJson(this);
    }

    public FieldTemplateModel3 createModel(){
        return new FieldTemplateModel3(getUuid(), toJson());
    }



    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public void setLibUUID(String libUUID) {
        this.libUUID = libUUID;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getAggrJson() {
        return aggrJson;
    }

    public void setAggrJson(String aggrJson) {
        this.aggrJson = aggrJson;
    }

    public String getDependJson() {
        return dependJson;
    }

    /**
     * True when dependJson is neither null nor empty.
     */
    public boolean isHaveDepend(){
        return !StringUtils.isEmpty(dependJson);
    }

    public void setDependJson(String dependJson) {
        this.dependJson = dependJson;
    }

    public boolean isDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    public boolean isEntryColor() {
        return entryColor;
    }

    public void setEntryColor(boolean entryColor) {
        this.entryColor = entryColor;
    }

    public boolean isShowInTable() {
        return showInTable;
    }

    public void setShowInTable(boolean showInTable) {
        this.showInTable = showInTable;
    }

    public int getTableColumnWidth() {
        return tableColumnWidth;
    }

    public void setTableColumnWidth(int tableColumnWidth) {
        this.tableColumnWidth = tableColumnWidth;
    }

    public int getWeekEventTime() {
        return weekEventTime;
    }

    public void setWeekEventTime(int weekEventTime) {
        this.weekEventTime = weekEventTime;
    }

    public String getAutofillJson() {
        return autofillJson;
    }

    public void setAutofillJson(String autofillJson) {
        this.autofillJson = autofillJson;
    }

    public int getCardAlign() {
        return cardAlign;
    }

    public void setCardAlign(int cardAlign) {
        this.cardAlign = cardAlign;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    /**
     * Returns the first content entry; content must be non-null and non-empty or this throws.
     */
    public TemplateContent getContent() {
        return content.get(0);
    }

    public List<TemplateContent> getContents() {
        return content;
    }

    public void setContents(List<TemplateContent> content) {
        this.content = content;
    }

    public FieldControllerBase getController() {
        return controller;
    }

    public FieldUsage getUsage() {
        return usage;
    }

    public void setUsage(FieldUsage usage) {
        this.usage = usage;
    }

    public boolean isTitle() {
        return usage == FieldUsage.USAGE_IN_TITLE;
    }
    public boolean isHint() {
        return usage == FieldUsage.USAGE_IN_HINT;
    }
    public boolean isStatus() {
        return usage == FieldUsage.USAGE_IN_STATUS;
    }
    public boolean isIcon() {
        return usage == FieldUsage.USAGE_IN_ICON;
    }

    /**
     * Sorts templates by ascending order value; for example, orders 3 and 7 give -4, so the first
     * template sorts before the second.
     */
    @Override
    public int compareTo(FieldTemplate fieldTemplate) {
        return this.order - fieldTemplate.getOrder();
    }

    /**
     * Needs a controller: a template parsed without create and never given setController throws a
     * NullPointerException here.
     */
    @Override
    public ChartDataTable.ChartDataType getChartDataType() {
        return controller.getChartDataType(this);
    }

    /**
     * JavaFX converter that shows a template by its title; a null template displays as null.
     */
    public static class FieldTemplateStringConverter extends StringConverter<FieldTemplate> {
        @Override
        public String toString(FieldTemplate field) {
            return field != null ? field.getTitle() : null;
        }

        @Override
        public FieldTemplate fromString(String string) {
            return null;
        }
    }
    public static final FieldTemplateStringConverter stringConverter = new FieldTemplateStringConverter();

    /**
     * Maps weekEventTime to a calendar role by its position in CalendarRoles.values(). For
     * example, 0 gives the first constant, while -1, or any value equal to or above the number of
     * constants, gives NONE.
     */
    public CalendarRoles getCalendarRole(){
        return (weekEventTime>=0 && weekEventTime<CalendarRoles.values().length)?
                CalendarRoles.values()[weekEventTime] : CalendarRoles.NONE;
    }

    public boolean isHidden() {
        return usage == FieldUsage.HIDDEN;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Returns this so the call can be chained.
     */
    public FieldTemplate setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getFullTitle(){
        return title;
    }
}
