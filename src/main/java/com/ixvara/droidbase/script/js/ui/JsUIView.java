package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

/**
 * Base of the views a widget script builds. The program renders a view into a control and may
 * attach a bridge to it, through which the view reads and changes the rendered control.
 */
public class JsUIView<B> extends ScriptableObject {
    /**
     * Null until the program attaches one; subclasses read and write the control through it.
     */
    protected B bridge;
    private Double width;
    /**
     * Null when the script set no height, like width.
     */
    private Double height;
    private String tag;

    /**
     * Passing null detaches the control; JsUIText then falls back to its stored text.
     */
    public void setBridge(B bridge) {
        this.bridge = bridge;
    }

    /**
     * Null when the script set no width, so the control keeps its own size.
     */
    @JSGetter
    public Double getWidth() {
        return width;
    }

    @JSSetter
    public void setWidth(Double width) {
        this.width = width;
    }

    @JSGetter
    public Double getHeight() {
        return height;
    }

    @JSSetter
    public void setHeight(Double height) {
        this.height = height;
    }

    /**
     * Id of the rendered control, given by JsUI; it lets the program carry control values over to
     * the controls of the next run.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set by JsUI when the view is made. Tags from two runs match only if the script creates its
     * views in the same order.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getClassName() {
        return "JsUIView";
    }
}
