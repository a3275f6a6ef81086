/*
 * Computes a lookup field's value for an entry. It gathers one target field from the entries of a
 * related library that are linked to this entry in either direction, then either aggregates those
 * values into a number or joins their text. The controller reads the lookup settings from the
 * template's JSON options and builds a LookupEvaluator with the resolved library, target field
 * template, aggregate function and filter. The evaluator writes a numeric and a string result into
 * the entry's own lookup field. The controller's value, compare and script methods then read that
 * stored pair, preferring the number when it is set.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.DoubleAccumulator2;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.LookupFieldPropertiesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Scriptable;

public class LookupFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {
    @Override
    public String getCode() {
        return "ft_lookup";
    }

    @Override
    public String getStringValue(EntryField field) {
        return field.getContent().getStringContent();
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Orders by the stored number first, where ObjectUtils.compare puts null before any value,
        // so null sorts ahead of 2.0. Ties, including both numbers being null, fall back to
        // collator order of the stored text.
        int c = ObjectUtils.compare(field1.getContent().getRealContent(),field2.getContent().getRealContent());
        if (c == 0)
            c = TextUtils.compareWithCollator(field1.getContent().getStringContent(),field2.getContent().getStringContent());
        return c;
    }

    @Override
    public String getTitle() {
        return "field.type.lookup";
    }


    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate template) {
        LookupFieldJsonOptions options = getLookupJsonOptions(template);
        // Each empty option resolves to null. A null library or field makes evaluate report an
        // error text, and a null function selects plain text joining. The field id is looked up in
        // the fields of the configured library id.
        return new LookupEvaluator(template,
                StringUtils.isEmpty(options.libraryId) ? null : Database.DB.libraries().get(options.libraryId),
                StringUtils.isEmpty(options.fieldId) ? null : ModelUtils.getFieldsMap(options.libraryId).get(options.fieldId),
                StringUtils.isEmpty(options.function) ? null : AggrBuilder.getFunctionByCode(options.function),
                LibraryFilter.lookupFilter(options));
    }

    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        // Ignores the expression and reports any link-to-entry template as used, so every link
        // field counts as an input of the lookup.
        return template.getController() instanceof  LinkToEntryFieldController;
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return LookupFieldJsonOptions.class;
    }

    private LookupFieldJsonOptions getLookupJsonOptions(FieldTemplate template) {
        return (LookupFieldJsonOptions) getJsonOptions(template);
    }

    @Override
    protected CalcOptions createDefaultCalcOptions() {
        CalcOptions options = super.createDefaultCalcOptions();
        // Lookup results default to a string result type, because the joined text is the general
        // case.
        options.setResultType(CalcOptions.RESULT_TYPE_STRING);
        return options;
    }

    @Override
    public String getPropertiesExTitle() {
        return "lookup.parameters";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<LookupFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/lookup_field_properties.fxml", new LookupFieldPropertiesController());
        loader.getController().init(getLookupJsonOptions(template), template, fieldsGetter);
        return loader.getLayout();
    }

    /**
     * Extends the number options with the related library id, target field id, aggregate function
     * code and filter settings. Any of these may be empty.
     */
    public static class LookupFieldJsonOptions extends NumberFieldController.NumberFieldJsonOptions {
        public String libraryId;
        public String fieldId;
        public String function;
        public String filter;
    }

    /**
     * Holds the lookup settings, already resolved at creation. Library, target field and function
     * may be null, and evaluate checks the first two before any lookup.
     */
    public static class LookupEvaluator implements IScriptEvaluator {
        private final LocalLibrary relatedLibrary;
        private final FieldTemplate lookupTemplate;
        private final FieldTemplate targetField;
        private final IAggrFunction function;
        private final LibraryFilter filter;

        public LookupEvaluator(FieldTemplate lookupTemplate, LocalLibrary relatedLibrary, FieldTemplate targetField, IAggrFunction function, LibraryFilter filter) {
            this.relatedLibrary = relatedLibrary;
            this.lookupTemplate = lookupTemplate;
            this.targetField = targetField;
            this.function = function;
            this.filter = filter;
        }

        // Target field values of related entries linked from this entry's own link fields
        private List<Pair<EntryField,String>> directFields(Entry entry) {
            // Keeps only link fields whose slave library is the related library and expands each
            // into its linked entries. Each target field value is paired with its entry's UUID,
            // which the filter step uses later. An entry linked through two link fields appears
            // twice.
            return entry.getFields().stream()
                    .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                    .filter(f -> relatedLibrary.getUuid().equals(LinkToEntryFieldController.getSlaveLibraryUUID(f.getTemplate())))
                    .flatMap(f -> ((LinkToEntryFieldController)f.getController()).getEntries(f, relatedLibrary.getUuid()).stream()
                                .map(e ->new Pair<>(e.getField(targetField.getUuid()), e.getUUID())))
                    .collect(Collectors.toList());
        }

        // Target field values of related entries whose link fields point back to this entry
        private List<Pair<EntryField,String>> reverseFields(Entry entry) {

            // Finds the related library's link templates that point at this entry's library. If
            // none exist, no reverse link is possible and the full entry scan below is skipped.
            List<FieldTemplate> masterTemplates = ModelUtils.getFields(relatedLibrary.getUuid())
                                                    .stream()
                                                    .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                                                    .filter(f -> entry.getLibUUID().equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
                                                    .collect(Collectors.toList());
            if (masterTemplates.isEmpty()) return Collections.emptyList();

            // Scans every entry of the related library in parallel, keeping only entries with
            // normal status whose link fields reference this entry. The target EntryField is
            // rebuilt from the raw field model, looked up by the target field's number.
            return Database.DB.entries(relatedLibrary.getUuid()).values().parallelStream()
                        .filter(e -> e.getStatus() == EntryModel3.STATUS_NORMAL)
                        .filter(e -> isHaveLink(masterTemplates, e, entry))
                        .map(e -> new Pair<>(EntryField.create(targetField, e.getFieldByNumber(targetField.getNumber())), e.getUUID()))
                        .collect(Collectors.toList());
        }

        private boolean isHaveLink(List<FieldTemplate> masterFields, EntryModel3 from, Entry to) {
            for(FieldTemplate masterField : masterFields) {
                FieldValueModel3 fieldModel = from.getFieldByNumber(masterField.getNumber());
                if (fieldModel == null) continue;
                // Parses the stored JSON content of each candidate link field. A missing field
                // model or null refs list means that field holds no link.
                List<String> refs = ModelUtils.gson.fromJson(fieldModel.mContent, FieldContent.class).getRefs();
                if (refs != null && refs.contains(to.getUUID())) return true;
            }
            return false;
        }

        @Override
        public void evaluate(Entry e) {
            // Without a library or target field there is nothing to look up. The number is cleared
            // and the message becomes the text result.
            if (relatedLibrary == null) {
                setEvaluateResult(e, null, CommonStrings.getString("lookup.no_library"));
                return;
            }
            if (targetField == null) {
                setEvaluateResult(e, null, CommonStrings.getString("lookup.no_field"));
                return;
            }

            // Direct links come before reverse ones, and that order carries into the joined text.
            List<Pair<EntryField,String>> fieldsPairs = new ArrayList<>(directFields(e));
            fieldsPairs.addAll(reverseFields(e));

            if (filter != null) {
                Map<String, EntryModel3> entriesMap = Database.DB.entries(relatedLibrary.getUuid());
                Collection<FieldTemplate>  relatedTemplates = ModelUtils.getFields(relatedLibrary.getUuid());
                // Tests one related entry at a time. The entry is rebuilt from its raw model by
                // UUID, wrapped in a single-element list and kept only if the filter returns
                // exactly that one entry.
                fieldsPairs = fieldsPairs.stream()
                                .filter(f -> filter.filter(Collections.singletonList(Entry.create(entriesMap.get(f.getValue()), relatedTemplates, relatedLibrary.getUuid()))).size() == 1)
                                .collect(Collectors.toList());

            }
            List<EntryField> fields = fieldsPairs.stream().map(Pair::getKey).collect(Collectors.toList());


            // Aggregates only when a function is configured and the target field yields doubles.
            // Otherwise it falls through to text joining.
            if (function != null && targetField.getController() instanceof IFieldDoubleValue) {
                Object accumObject = function.createAccumulateObject(null);
                fields.forEach(f -> function.accumulate(accumObject, f));
                // A number is stored only when the accumulator is a DoubleAccumulator2 that
                // actually accumulated something. With no matched values the number stays null,
                // while the function still supplies its text result.
                setEvaluateResult(e,
                        accumObject instanceof DoubleAccumulator2 && ((DoubleAccumulator2)accumObject).isAccumulated()?
                                ((DoubleAccumulator)accumObject).doubleValue() : null,
                        function.getTextResult(accumObject, targetField, null)
                );
            } else {
                // Drops empty values and joins the rest with ", ". For example, "a", an empty
                // value and "b" give "a, b", and no values give an empty string.
                setEvaluateResult(e, null,
                        fields.stream()
                                .filter(f -> !f.isEmptyValue())
                                .map(EntryField::getStringValue).collect(Collectors.joining(", ")));
            }

        }

        protected void setEvaluateResult(Entry entry, Double numberResult, String strResult) {
            // Overwrites both contents of the entry's own lookup field, so a null number clears
            // any earlier numeric result.
            EntryField field = entry.getField(lookupTemplate.getUuid());
            field.getContent().setRealContent(numberResult);
            field.getContent().setStringContent(strResult);
        }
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
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts receive the number when one was computed and the joined text otherwise.
        return field.getContent().getRealContent() != null ? getDoubleValue(field) : field.getContent().getStringContent();
    }

    @Override
    public String getRawStringValue(EntryField field) {
        return field.getContent().getRealContent() != null ? field.getContent().getRealContent().toString() : field.getContent().getStringContent();
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        // Accepts every aggregate function, since values can be numeric.
        return true;
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return field.getContent().getRealContent() != null ? field.getContent().getRealContent() : field.getContent().getStringContent();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        // Charts treat the lookup as numeric, even when only text was stored.
        return ChartDataTable.ChartDataType.number;
    }
}
