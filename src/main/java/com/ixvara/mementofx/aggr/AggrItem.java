/*
 * Holds one aggregation setting as it is stored in a field template's JSON: which function to run,
 * where its line sits in the output, and how to title, format, filter and suffix the result. Gson
 * maps the fields through their serialized names. The result format and filter rule are kept as
 * JSON strings and decoded on each getter call.
 */
package com.ixvara.mementofx.aggr;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;

import org.apache.commons.lang3.StringUtils;

public class AggrItem {
    @SerializedName("id")
    private int id;

    /**
     * Because the class has a no-argument constructor, Gson keeps this initializer and the one on
     * alwaysShow when the key is absent.
     */
    @SerializedName("title")
    private String displayableTitle = "";

    /** код функции для агрегации */
    @SerializedName("function")
    private String functionCode;

    /** номер строки для вывода */
    @SerializedName("line")
    private int lineNumber;

    /**
     * Orders items that share a line; lower values sort first in AggrBuilder.
     */
    @SerializedName("align")
    private int align;

    /**
     * Serialized ResultFormat; when empty, the field's own number format applies.
     */
    @SerializedName("rformat")
    private String resultFormatJson;

    @SerializedName("always_show")
    private boolean alwaysShow = true;

    /**
     * Raw JSON of the filter rule; its target class depends on the field controller, so it is
     * parsed only in getFilterRule(FieldTemplate).
     */
    @SerializedName("filter_rule")
    private String filterRule;

    @SerializedName("postfix")
    private String postfix;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayableTitle() {
        return displayableTitle;
    }

    public void setDisplayableTitle(String displayableTitle) {
        this.displayableTitle = displayableTitle;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public boolean isAlwaysShow() {
        return alwaysShow;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    /**
     * Returns null for an empty string, and a newly parsed object on every other call.
     */
    public ResultFormat getResultFormat() {
        return StringUtils.isEmpty(resultFormatJson) ? null :
                ModelUtils.gson.fromJson(resultFormatJson, ResultFormat.class);
    }

    public static Gson gson = new Gson();

    public void setResultFormat(ResultFormat resultFormat) {
        // Null clears the stored format, so getResultFormat returns null again.
        this.resultFormatJson = resultFormat != null  ? gson.toJson(resultFormat) : null;
    }

    /**
     * Requires a template with a controller. Embedded-object fields use their own parser, and any
     * other field is decoded into the same class as its controller filter's default rules. An
     * empty rule returns null, which count treats as no filter.
     */
    public IFilterRules getFilterRule(FieldTemplate template) {
        return StringUtils.isEmpty(filterRule) ? null : template.getController() instanceof EmbeddedObjectFieldController ?
                EmbeddedFieldFilter.LibraryFilterEmbeddedObjectRules.parse(filterRule) :
                gson.fromJson(filterRule, template.getController().getFilter().createDefaultRules().getClass());
    }

    public void setResultFormatJson(String resultFormatJson) {
        this.resultFormatJson = resultFormatJson;
    }

    public String getResultFormatJson() {
        return resultFormatJson;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    /**
     * Type and scale are passed to CalcOptions to pick the number format and adjust the value; the
     * no-argument constructor serves Gson.
     */
    public static class ResultFormat {
        @SerializedName("rt")
        private int type;
        @SerializedName("rs")
        private int scale;

        public ResultFormat() {
        }

        public ResultFormat(int type, int scale) {
            this.type = type;
            this.scale = scale;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }
    }
}
