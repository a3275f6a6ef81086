/*
 * Adds to a text view the script function to run on a click and an optional icon id, both kept for
 * the program to read when it renders and handles the button.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JsUIButton extends JsUIText<JsUIText.IUITextBridge> {
    private Function clickAction;
    private String icon;

    /**
     * Replaces any earlier action and returns this, so a script can chain it after creating the
     * button.
     */
    @JSFunction
    public JsUIButton onClick(Function clickAction){
        this.clickAction = clickAction;
        return this;
    }

    public Function getClickAction() {
        return clickAction;
    }

    /**
     * Library icon id shown on the button; null for none.
     */
    @JSGetter
    public String getIcon() {
        return icon;
    }

    @JSSetter
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getClassName() {
        return "JsUIButton";
    }
}
