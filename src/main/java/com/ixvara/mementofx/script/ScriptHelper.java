/*
 * Evaluates the script fields of entries, either all of them or a chosen set. setCalcFields
 * narrows the set and widens it to every script field referenced, directly or transitively, by the
 * chosen ones. calc walks each entry's fields in the order given by getSortedFieldStream,
 * sequentially or as a parallel stream, and evaluates the selected script fields with evaluators
 * cached per thread name and field number. getScriptPermissionTitles separately builds a readable
 * list of trigger permissions.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ScriptHelper {

    private static final Logger log = Logger.getLogger(ScriptHelper.class.getName());

    /**
     * A concurrent map because parallel evaluation fetches evaluators from several threads.
     */
    private Map<String, IScriptEvaluator> evaluatorMap = new ConcurrentHashMap<>();
    /**
     * All script fields are evaluated until setCalcFields is called.
     */
    private boolean calcAllFields = true;
    private Set<String> calcFieldUUIDs = new HashSet<>();
    private boolean parallel;

    public ScriptHelper setCalcFields(Collection<FieldTemplate> calcFields, Collection<FieldTemplate> allFields) {
        log.info("Preparing calculation for " + calcFields.stream().
                map(FieldTemplate::getTitle).collect(Collectors.joining(", ")));
        calcFieldUUIDs = calcFields.stream().map(FieldTemplate::getUuid).collect(Collectors.toSet());
        calcAllFields = false;
        appendChildCalcFIelds(calcFields, allFields);
        return this;
    }

    public ScriptHelper setParallel(boolean parallel) {
        this.parallel = parallel;
        return this;
    }

    /**
     * Breadth-first walk over script references: if A uses B and B uses C, starting from A adds B,
     * then C. Fields already in the set are not queued again, so reference cycles end the walk.
     */
    public void appendChildCalcFIelds(Collection<FieldTemplate> calcFields, Collection<FieldTemplate> allFields) {
        Queue<FieldTemplate> templates = new LinkedList<>(calcFields);
        while (!templates.isEmpty()){
            Set<String> childCalcFields = getScriptTemplatesInScript(templates.poll(), allFields);
            allFields.stream().
                    filter(t -> childCalcFields.contains(t.getUuid()) && !calcFieldUUIDs.contains(t.getUuid())).
                    forEach(templates::add);
            calcFieldUUIDs.addAll(childCalcFields);
        }
    }

    public void calc(Entry entry){
        calc(Collections.singletonList(entry));
    }

    public void calc(List<Entry> entries) {
        Stream<Entry> stream = entries.stream();
        // Parallel mode processes entries concurrently; fields within one entry are still handled
        // in sequence.
        if(parallel){
            stream = stream.parallel();
        }
        calc(stream);
    }

    private void calc(Stream<Entry> entries){
        entries.forEach(e -> e.getSortedFieldStream().
                filter(f -> f.getTemplate().getController() instanceof ScriptFieldControllerBase).
                filter(f -> calcAllFields || calcFieldUUIDs.contains(f.getTemplate().getUuid())).
                forEach(f -> getScriptEvaluator(f).evaluate(e)
                ));
    }

    protected IScriptEvaluator getScriptEvaluator(EntryField field){
        // evaluators are cached per thread and field
        String evaluatorKey = Thread.currentThread().getName() + "_" + field.getNumber();
        IScriptEvaluator evaluator;
        if(evaluatorMap.containsKey(evaluatorKey)){
            evaluator = evaluatorMap.get(evaluatorKey);
        } else {
            evaluator = ((ScriptFieldControllerBase) field.getTemplate().getController()).createEvaluator(field.getTemplate());
            evaluatorMap.put(evaluatorKey, evaluator);
        }
        return evaluator;
    }

    /**
     * Returns the UUIDs of other script fields whose templates appear in this field's expression;
     * an empty expression yields an empty set, and the field itself is never included.
     */
    public Set<String> getScriptTemplatesInScript(FieldTemplate scriptField, Collection<FieldTemplate> templates){
        ScriptFieldControllerBase scriptFieldController = ((ScriptFieldControllerBase) scriptField.getController());
        String expression = scriptFieldController.getCalcOptions(scriptField).getExpression();
        if(StringUtils.isEmpty(expression)) {
            return Collections.emptySet();
        }
        return templates.stream().
                filter(t -> t.getController() instanceof ScriptFieldControllerBase).
                filter(t -> !t.getUuid().equals(scriptField.getUuid())).
                filter(t -> scriptFieldController.isPresentTemplateInScript(expression, t)).
                map(FieldTemplate::getUuid).
                collect(Collectors.toSet());
    }

    /**
     * Titles are listed as all-libraries, file read, file write and network, followed by one entry
     * per explicitly allowed library, joined with ", ".
     */
    public static String getScriptPermissionTitles(TriggersPermissions permissions){
        List<String> permissionsTitles = new ArrayList<>();
        if(permissions.isLibraries()){
            permissionsTitles.add(CommonStrings.getString("trigger.permission.libraries.all"));
        }
        if(permissions.isFileRead()){
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.read"));
        }
        if(permissions.isFileWrite()){
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.write"));
        }
        if(permissions.isNetwork()){
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.net"));
        }
        for (String title : permissions.getLibrariesTitles().values()){
            permissionsTitles.add(String.format(CommonStrings.getString("trigger.permission.libraries.to"), title));
        }
        return CommonUtils.join(", ", permissionsTitles);
    }
}
