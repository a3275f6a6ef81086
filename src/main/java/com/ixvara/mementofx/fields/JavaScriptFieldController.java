/*
 * Implements a field whose value is computed by a JavaScript script evaluated per template. A
 * result may be stored as a real number, as a string, or as both in the entry content. Sorting
 * compares the number first and the string second. Reads for charts, doubles and generic values
 * prefer the number. Two property panels are exposed in order: the script editor returned by
 * `createPropertiesExNode`, then the JS libraries panel from `nextFieldPropertiesEx`. Both write
 * their changes back through `setCalcOptions`.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.JavaScriptFieldLibrariesController;
import com.ixvara.mementofx.controllers.JavaScriptFieldPropertiesController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

import javafx.scene.Node;

import org.apache.commons.lang3.ObjectUtils;

public class JavaScriptFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate calcFieldTemplate) {
        // A fresh evaluator is created for each call, bound to the given template.
        return new JavaScriptFieldEvaluator(calcFieldTemplate);
    }

    @Override
    public String getTitle() {
        return "field.type.js";
    }

    @Override
    public String getCode() {
        return "ft_script";
    }

    @Override
    public String getStringValue(EntryField field) {
        // Text shown for the field is only the string result, even when a number was stored.
        return field.getContent().getStringContent();
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Orders by the real value, with null before any number (the `ObjectUtils.compare`
        // default); ties fall back to collator order of the strings.
        int c = ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        if (c == 0) {
            return TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
        return c;
    }

    @Override
    public String getPropertiesExTitle() {
        return "script";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<JavaScriptFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/calc_field_properties.fxml", new JavaScriptFieldPropertiesController());
        // The panel's callback saves edited calc options straight back into this template.
        loader.getController().setScriptOptions(template, (CalcOptions calcOptions) -> setCalcOptions(template, calcOptions), fieldsGetter);
        return loader.getLayout();
    }

    @Override
    protected CalcOptions createDefaultCalcOptions() {
        CalcOptions calcOptions = new CalcOptions();
        // New script fields default to a string result type.
        calcOptions.setResultType(CalcOptions.RESULT_TYPE_STRING);
        return calcOptions;
    }

    @Override
    public boolean isPresentTemplateInScript(String script, FieldTemplate template) {
        String lTitle = template.getTitle().toLowerCase();
        String lScript = script.toLowerCase();
        // A case-insensitive match on the template title inside single or double quotes, e.g.
        // title "Price" is found in a script containing 'price' or "PRICE", but not in a bare
        // price.
        return lScript.contains("'" + lTitle + "'") || lScript.contains("\"" + lTitle + "\"");
    }

    @Override
    public IFieldPropertiesEx nextFieldPropertiesEx() {
        // Supplies the second properties panel, which edits only the script's library list.
        return new IFieldPropertiesEx() {
            @Override
            public String getPropertiesExTitle() {
                return "trigger.js_libraries";
            }

            @Override
            public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsController) {
                FXMLLoaderHelper<JavaScriptFieldLibrariesController> loader = new FXMLLoaderHelper<>("/views/javascript_field_libraries.fxml");
                // Reloads the current calc options before replacing the libraries, so the script
                // settings saved by the first panel are kept.
                loader.getController().init(template,
                        (List<String> libs) -> setCalcOptions(template, getCalcOptions(template).setLibs(libs)));
                return loader.getLayout();
            }

            @Override
            public boolean isExpandedExNode() {
                // This panel starts collapsed.
                return false;
            }
        };
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DecimalFormat.getInstance();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.number;
    }

    @Override
    public Object getObjectValue(EntryField field) {
        // Prefers the numeric result and falls back to the string, so a field holding both reports
        // the number.
        return field.getContent().getRealContent() != null ? field.getContent().getRealContent() :
                field.getContent().getStringContent();
    }
}
