/*
 * Keeps a trigger's argument field templates as a list of JSON strings and persists the whole
 * object as JSON in the trigger's attribute text. Reading rebuilds the templates from those
 * strings and returns them sorted. An empty attribute text gives an object with no arguments.
 */
package com.ixvara.mementofx.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ActionScriptAttributes {
    private List<String> arguementsTemplates = new ArrayList<>();

    public List<FieldTemplate> getArgumentsTemplates() {
        return arguementsTemplates.stream()
            .map(s -> FieldTemplate.create(ModelUtils.gson, s))
            .sorted()
            .collect(Collectors.toList());
    }

    public ActionScriptAttributes setArgumentsTemplates(List<FieldTemplate> templates) {
        // Templates are appended rather than replaced, so calling this twice on one instance keeps
        // the earlier ones.
        templates.forEach(t -> arguementsTemplates.add(ModelUtils.gson.toJson(t)));
        return this;
    }

    public boolean isHaveArguments() {
        return arguementsTemplates.size() > 0;
    }

    public static ActionScriptAttributes get(Trigger script) {
        if (StringUtils.isEmpty(script.getAttrJson())) {
            return new ActionScriptAttributes();
        }
        return new Gson().fromJson(script.getAttrJson(), ActionScriptAttributes.class);
    }

    public void save(Trigger trigger) {
        trigger.setAttrJson(new Gson().toJson(this));
    }
}
