/*
 * Exposes a checkbox to scripts through Rhino annotations, keeping a local checked flag alongside
 * the inherited bridge to a native control. Reads refresh the flag from the bridge when one is
 * attached. Writes store the flag first and then push it to the bridge, so a value set while no
 * bridge exists is kept and returned later.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JsUICheckbox extends JsUIText<JsUICheckbox.IUICheckboxBridge> {
    private Function changeAction;
    private boolean checked;

    /**
     * Only stores the script function and returns this so scripts can chain calls; the function is
     * read back through getChangeAction.
     */
    @JSFunction
    public JsUICheckbox onChange(Function changeAction){
        this.changeAction = changeAction;
        return this;
    }

    @Override
    public String getClassName() {
        return "JSUICheckbox";
    }

    public Function getChangeAction() {
        return changeAction;
    }

    @JSGetter
    public Boolean getChecked() {
        if (bridge != null){
            checked = bridge.isChecked();
        }
        return checked;
    }

    @JSSetter
    public void setChecked(Boolean checked) {
        this.checked = checked;
        if (bridge != null){
            bridge.setChecked(checked);
        }
    }

    public interface IUICheckboxBridge extends JsUIText.IUITextBridge {
        boolean isChecked();
        void setChecked(boolean checked);
    }
}
