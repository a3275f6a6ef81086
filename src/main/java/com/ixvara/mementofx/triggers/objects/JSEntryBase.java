/*
 * Base for script entry wrappers, holding an optional RelationAttributesScriptSource; JSEntry's
 * attr and setAttr raise a TypeError while it is unset.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import org.mozilla.javascript.ScriptableObject;

public abstract class JSEntryBase extends ScriptableObject {
    protected RelationAttributesScriptSource attributesScriptSource;

    public JSEntryBase setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
        return this;
    }
}
