/*
 * Resolves variable names in calculation expressions to string values. Plain names map directly to
 * registered entry fields. Names that begin with a registered reference prefix reach into linked
 * entries or embedded objects: they can pick one item by index, report the item count, aggregate a
 * child field over all items with sum, avg, min or max, or read a relation attribute. The add
 * methods register fields and refs before evaluation, and clear empties both registries.
 * resolveVariableArray supplies whole columns of values to the multi-item aggregation functions.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.IEntryFieldsHost;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

import org.apache.commons.lang3.mutable.MutableDouble;

public class CalcVariableResolver implements VariableResolver {

    /**
     * Reduces the values of one child field across all reference items to a single string; the
     * template tells numeric fields from text.
     */
    public static interface IRefAggregationFunction
    {
        String aggregate(List<String> values, FieldTemplate template);
    }

    /**
     * One registered reference field, with lookup tables keyed by escaped template titles, which
     * is how names in expressions are matched.
     */
    private static class RefField {
        private String prefix; //expected prefix in expression

        private EntryField instance; //parent
        /**
         * Library UUID read from the link template; it stays null for embedded fields, whose items
         * are fetched without it.
         */
        private String libUUID;
        private Map<String, FieldTemplate> templates; //child fields for refs
        private Map<String, FieldTemplate> attrTemplates; //attributes fields
    }

    /**
     * Plain variables by calc name; resolveVariable lowercases the name before lookup, so only
     * lowercase keys can ever match.
     */
    private Map<String, EntryField> fields = new HashMap<String, EntryField>();
    /**
     * Checked in insertion order, and the first ref whose prefix matches handles the name, so with
     * overlapping prefixes the earlier one wins.
     */
    private List<RefField> refsFields = new ArrayList<RefField>();

    public void addField(String calcFieldName, EntryField field) {
        fields.put(calcFieldName, field);
    }
    /**
     * Registers a link-to-entry field; the template's controller must be a
     * LinkToEntryFieldController or the cast fails. Child templates come from the linked library's
     * fields and attribute templates from the relation; on duplicate escaped titles the later
     * template replaces the earlier one.
     */
    public void addRefField(EntryField instance) {

        RefField ref = new RefField();
        ref.prefix = escapeVariableName(instance.getTemplate());
        ref.instance = instance;
        ref.libUUID = LinkToEntryFieldController.getSlaveLibraryUUID(instance.getTemplate());
        ref.templates = ModelUtils.getFields(ref.libUUID).stream().collect(
                Collectors.toMap(this::escapeVariableName, t -> t, (t1, t2) -> t2) );
        ref.attrTemplates = ((LinkToEntryFieldController) instance.getTemplate().getController()).
                getAttributeTemplates(instance.getTemplate()).stream().
                collect(Collectors.toMap(this::escapeVariableName, t -> t, (t1, t2) -> t2));

        refsFields.add(ref);
    }

    /**
     * Registers an embedded-object field; its attributes serve as the child templates reached with
     * 'prefix.name', and attrTemplates stays empty so the '?' and ':' attribute forms never match
     * it.
     */
    public void addEmbeddedField(EntryField instance) {

        RefField ref = new RefField();
        ref.prefix = escapeVariableName(instance.getTemplate());
        ref.instance = instance;
        ref.attrTemplates = new HashMap<>();
        ref.templates = ((EmbeddedObjectFieldController) instance.getTemplate().getController()).
                getAttributeTemplates(instance.getTemplate()).stream().
                collect(Collectors.toMap(this::escapeVariableName, t -> t, (t1, t2) -> t2));

        refsFields.add(ref);
    }


    public void clear() {
        fields.clear();
        refsFields.clear();
    }

    private String escapeVariableName(FieldTemplate t) {
        return CalcEvaluator.escapeVariableName(t.getTitle());
    }

    /**
     * Tries plain fields first, then each ref in order: a name with a dot becomes a child field
     * lookup, 'prefix@size' gives the item count, and a '?name' or ':name' suffix reads an
     * attribute. Returns null when nothing matches. Example: with three linked entries under
     * prefix 'items', 'items@size' returns "3".
     */
    @Override
    public String resolveVariable(String s) throws FunctionException {

        s = s.toLowerCase();
        EntryField fieldVar = fields.get(s);
        if (fieldVar != null) {
            return CalcEvaluator.getCalcVariableValue(fieldVar);
        }

        for (RefField field : refsFields) {
            // Any dot commits to this ref, and its result is returned even if it is null, so later
            // refs are not tried.
            if (s.startsWith(field.prefix) && s.indexOf('.') >= 0) {
                return resolveRefsVariable(s, field);
            }
            if (s.equals(field.prefix + "@size")) {
                return String.valueOf(getRefFieldItems(field).size());
            }
            if (s.startsWith(field.prefix)) {
                FieldTemplate attrTemplate = findRefsAttribute(field, s);
                if (attrTemplate != null) {
                    return resolveRefsAttribute(s, field, attrTemplate);
                }
            }
        }
        return null;
    }

    /**
     * Takes the item index from the text after '@', ending at '?' or else at ':', so 'items@2?qty'
     * reads the attribute of item 2; without '@' or a readable index it uses item 0.
     */
    private String resolveRefsAttribute(String s, RefField field, FieldTemplate attrTemplate) {
        Integer index = null;
        if (s.contains("@")) {
            index = NumberUtils.searchIntegerBetweenChars(s, '@', '?');
            if (index == null) {
                index = NumberUtils.searchIntegerBetweenChars(s, '@', ':');
            }
        }
        return resolveRefsAttribute(field, attrTemplate, index != null ? index : 0);
    }

    /**
     * Reads the relation attributes from the field's content; the controller must return
     * LinkToEntryFieldController.RelationAttributes. When the attributes or that item's value are
     * absent, it returns "0" for numeric templates and "" otherwise.
     */
    private String resolveRefsAttribute(RefField field, FieldTemplate attrTemplate, int index) {
        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) field.instance.getTemplate().getController().getAttributes(field.instance.getContent());

        if (attributes != null) {
            FieldContent attrContent = attributes.getAttributeContent(index, attrTemplate, null);
            if (attrContent != null) {
                return CalcEvaluator.getCalcVariableValue(new EntryField(attrTemplate, attrContent));
            }
        }

        return attrTemplate.getController() instanceof IFieldDoubleValue ? "0" : "";
    }

    /**
     * Matches the name's ending against each attribute title preceded by '?' or ':', so
     * 'items@1?qty' and 'items:qty' both find the 'qty' template.
     */
    private FieldTemplate findRefsAttribute(RefField f, String s) {
        for (String n : f.attrTemplates.keySet()) {
            if (s.endsWith("?" + n)) {
                return f.attrTemplates.get(n);
            }

            if (s.endsWith(":" + n)) {
                return f.attrTemplates.get(n);
            }
        }
        return null;
    }

    //resolves 'ref@index.field' or 'ref@sum.field' (also avg, min, max)
    private String resolveRefsVariable(String s, RefField field) throws FunctionException {

        // Exactly one dot is allowed; 'items.a.b' yields null, not an exception.
        String[] path = s.split("\\.");
        if (path.length != 2) {
            return null;
        }

        List<? extends IEntryFieldsHost> entries = getRefFieldItems(field);

        // An unknown child name throws instead of returning null, so the whole expression fails.
        FieldTemplate template = field.templates.get(path[1]);
        if (template == null) {
            throw new FunctionException("Can not resolve ref variable with name equal to \"" + s + "\".");
        }

        int index = 0;
        if (path[0].contains("@")) {
            String indexStr = path[0].substring(path[0].lastIndexOf('@') + 1);
            if (refAggFunctionMap.containsKey(indexStr)) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < entries.size(); ++i) {
                    values.add(getRefValueByIndex(s, entries, i, template));
                }
                return refAggFunctionMap.get(indexStr).aggregate(values, template); //call aggregation func
            }

            try {
                index = Integer.parseInt(indexStr);
            } catch (NumberFormatException ignore) {
            }
        }

        // An index past the end yields the type's empty default rather than an error.
        if (entries.size() > index) {
            return getRefValueByIndex(s, entries, index, template);
        } else {
            return template.getController() instanceof IFieldDoubleValue ? "0" : "";
        }
    }

    /**
     * Keys usable after '@' in a reference path; shared by all resolver instances and filled once
     * when the class loads.
     */
    private static final Map<String, IRefAggregationFunction> refAggFunctionMap = new HashMap<>();

    static {
        refAggFunctionMap.put("sum", new SumRefAggregationFunction());
        refAggFunctionMap.put("avg", new AvgRefAggregationFunction());
        refAggFunctionMap.put("min", new MinRefAggregationFunction());
        refAggFunctionMap.put("max", new MaxRefAggregationFunction());
    }


    /**
     * Runs each value through the subclass's step on one accumulator and returns its text; values
     * that fail to parse as numbers are skipped.
     */
    private static abstract class RefAggregationFunctionBase implements IRefAggregationFunction {
        @Override
        public String aggregate(List<String> values, FieldTemplate template) {

            Object accumObject = createAccumObject(template);
            for (String v : values) {
                try {
                    aggregate(v, accumObject);
                } catch (NumberFormatException ignore) {}
            }
            return accumObject.toString();
        }

        protected abstract void aggregate(String v, Object accumObject) throws NumberFormatException;

        /**
         * Numeric templates accumulate in a MutableDouble starting at 0, others in a
         * StringBuilder, so a numeric result reads like "5.0".
         */
        protected Object createAccumObject(FieldTemplate template) {
            return template.getController() instanceof IFieldDoubleValue ? new MutableDouble(0) : new StringBuilder();
        }
    }

    /**
     * Adds numbers, or joins text values with single spaces: 2 and 3 give "5.0", 'a' and 'b' give
     * "a b".
     */
    public static class SumRefAggregationFunction extends RefAggregationFunctionBase {
        @Override
        protected void aggregate(String v, Object accumObject)  {
            if (accumObject instanceof MutableDouble) {
                ((MutableDouble) accumObject).add(Double.valueOf(v));
            } else if (accumObject instanceof StringBuilder) {
                StringBuilder stringBuilder = (StringBuilder) accumObject;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(v);
            }
        }
    }

    /**
     * Numeric templates start with no value, so the first parsed value starts the accumulator;
     * with no values the result is 0.
     */
    private static abstract class FirstValueRefAggregationFunctionBase extends RefAggregationFunctionBase {
        @Override
        public String aggregate(List<String> values, FieldTemplate template) {
            String v = super.aggregate(values, template);
            // Only a numeric accumulator that never received a value still holds NaN, which also
            // happens when every value failed to parse.
            return "NaN".equals(v) ? "0.0" : v;
        }

        @Override
        protected Object createAccumObject(FieldTemplate template) {
            Object accum = super.createAccumObject(template);
            if (accum instanceof MutableDouble) {
                ((MutableDouble) accum).setValue(Double.NaN);
            }
            return accum;
        }
    }

    /**
     * The first parsed value starts the accumulator, so for 3 and 5 min gives 3, and with no
     * values it gives 0. It does nothing for text fields.
     */
    public static class MinRefAggregationFunction extends FirstValueRefAggregationFunctionBase {
        @Override
        protected void aggregate(String v, Object accumObject) {
            if (accumObject instanceof MutableDouble) {
                Double value = Double.valueOf(v);
                MutableDouble mutableDouble = (MutableDouble) accumObject;
                if (mutableDouble.isNaN() || value < mutableDouble.getValue()) {
                    mutableDouble.setValue(value);
                }
            }
        }
    }

    /**
     * The first parsed value starts the accumulator, so for -3 and -5 max gives -3, and with no
     * values it gives 0.
     */
    public static class MaxRefAggregationFunction extends FirstValueRefAggregationFunctionBase {
        @Override
        protected void aggregate(String v, Object accumObject) {
            // Text fields leave the StringBuilder untouched, so max of a text field is "".
            if (accumObject instanceof MutableDouble) {
                Double value = Double.valueOf(v);
                MutableDouble mutableDouble = (MutableDouble) accumObject;
                if (mutableDouble.isNaN() || value > mutableDouble.getValue()) {
                    mutableDouble.setValue(value);
                }
            }
        }
    }


    /**
     * Reuses the sum, then divides by the number of values given: 2 and 4 give sum "6.0" and
     * average "3.0". A text sum does not parse, so the joined text is returned unchanged.
     */
    public static class AvgRefAggregationFunction extends SumRefAggregationFunction {

        @Override
        public String aggregate(List<String> values, FieldTemplate template) {
            String v = super.aggregate(values, template);
            try
            {
                Double sum = Double.valueOf(v);
                return values.size() > 0 ? String.valueOf(sum/values.size()) : "0";
            }
            catch (NumberFormatException ignore)
            {
                return v;
            }
        }
    }

    /**
     * Looks up the child field on the chosen item by the template's number; a missing field
     * throws.
     */
    private String getRefValueByIndex(String s, List<? extends IEntryFieldsHost> entries, int index, FieldTemplate template) throws FunctionException {
        EntryField refField = entries.get(index).getField(template.getNumber());
        if (refField == null) {
            throw new FunctionException("Can not resolve ref instance with name equal to \"" + s + "\".");
        }
        return CalcEvaluator.getCalcVariableValue(refField);
    }

    /**
     * Linked entries come from the link controller with the stored library UUID, embedded objects
     * from the embedded controller; any other controller gives an empty list.
     */
    private List<? extends IEntryFieldsHost> getRefFieldItems(RefField field) {
        if (field.instance.getTemplate().getController() instanceof LinkToEntryFieldController) {
            return ((LinkToEntryFieldController)field.instance.getTemplate().getController()).getEntries(field.instance, field.libUUID);
        } else if (field.instance.getTemplate().getController() instanceof EmbeddedObjectFieldController) {
            return ((EmbeddedObjectFieldController)field.instance.getTemplate().getController()).getObjectsWithProperties(field.instance);
        }
        return Collections.emptyList();
    }

    /**
     * Fills result with one value per item for 'prefix.child' paths, or one attribute value per
     * item for 'prefix?attr' and 'prefix:attr', and returns the template so the caller can choose
     * numeric or text aggregation. Unlike resolveVariable, the path is not lowercased, and an
     * unmatched path throws.
     */
    public FieldTemplate resolveVariableArray(String path, List<String> result) throws FunctionException {

        for (RefField f : refsFields) {
            if (path.startsWith(f.prefix + ".")) {
                FieldTemplate template = f.templates.get(path.substring(f.prefix.length() + 1));
                if (template == null) {
                    throw new FunctionException("Can not resolve ref variable with name equal to \"" + path + "\".");
                }
                List<? extends IEntryFieldsHost> entries = getRefFieldItems(f);
                for (int i = 0; i < entries.size(); ++i) {
                    result.add(getRefValueByIndex(path, entries, i, template));
                }
                return template;
            } else if (path.startsWith(f.prefix + "?") || path.startsWith(f.prefix + ":")) {
                FieldTemplate attrTemplate = findRefsAttribute(f, path);
                if (attrTemplate == null) {
                    throw new FunctionException("Can not resolve ref variable with name equal to \"" + path + "\".");
                }
                List<? extends IEntryFieldsHost> entries = getRefFieldItems(f);
                for (int i = 0; i < entries.size(); ++i) {
                    result.add(resolveRefsAttribute(f, attrTemplate, i));
                }
                return attrTemplate;
            }
        }
        throw new FunctionException("Can not resolve ref variable with name equal to \"" + path + "\".");
    }
}
