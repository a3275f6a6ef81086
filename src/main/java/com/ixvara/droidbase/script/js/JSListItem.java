/*
 * Holds one checklist item for scripts; init sets its text and checked flag, and the getters read
 * them back.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible item of a checklist field: its text and whether it is checked.
 */
public class JSListItem extends ScriptableObject {
    private String value;
    private boolean checked;

    public void init(String value, boolean checked) {
        this.value = value;
        this.checked = checked;
    }

    @JSGetter
    public String value() {
        return value;
    }

    @JSGetter
    public Boolean checked() {
        return checked;
    }

    @Override
    public String getClassName() {
        return "JSListItem";
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Every type hint yields the text, so string concatenation or comparison in a script uses the
     * item's text.
     */
    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }
}
