/*
 * Holds the child views of a paged view; JsUI.pages fills them from a script array and keeps only
 * the views.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Views shown one page at a time.
 */
public class JsUIPages extends JsUIView<Object> {
    /**
     * Empty until setChildren replaces it.
     */
    private List<JsUIView> children = new ArrayList<>();

    public List<JsUIView> getChildren() {
        return children;
    }

    public void setChildren(List<JsUIView> children) {
        this.children = children;
    }

    @Override
    public String getClassName() {
        return "JsUIPages";
    }
}
