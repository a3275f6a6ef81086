package com.ixvara.droidbase.script.js.ui;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

/**
 * Row (orientation 0) or column (any other orientation) of views.
 */
public class JsUILayout extends JsUIView<Object> {
    // A column unless the script asks for a row.
    private int orientation = 1;
    private List<JsUIView> children = new ArrayList<>();

    @JSGetter
    public int getOrientation() {
        return orientation;
    }

    /**
     * Any value is kept. Only 0 means a row, so 2 or -1 also give a column.
     */
    @JSSetter
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public List<JsUIView> getChildren() {
        return children;
    }

    /**
     * Keeps the given list itself, not a copy; JsUI passes a fresh list on each call.
     */
    public void setChildren(List<JsUIView> children) {
        this.children = children;
    }

    @Override
    public String getClassName() {
        return "JsUILayout";
    }
}
