package com.ixvara.droidbase.script.js.ui;

/**
 * One-line text input; its text is read from the rendered control through the bridge.
 */
public class JsUITextEditor extends JsUIText<JsUIText.IUITextBridge> {

    /**
     * Differs from JsUIText only in the class name it reports.
     */
    @Override
    public String getClassName() {
        return "JsUITextEditor";
    }
}
