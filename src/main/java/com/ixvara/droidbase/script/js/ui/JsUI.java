package com.ixvara.droidbase.script.js.ui;

import com.ixvara.droidbase.script.js.ScriptUtils;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Script factory of widget views, returned by ui(). A widget script returns the root view it
 * built. Every view gets a tag numbered in creation order, restarted by onStart before each run,
 * so a script that builds the same views gets the same tags again.
 */
public class JsUI extends ScriptableObject {
    /**
     * Number of tags handed out since the last onStart.
     */
    private int nextTag;

    public void onStart() {
        // Called before each run, so the first view of a run is tagged ui0 again.
        nextTag = 0;
    }

    @Override
    public String getClassName() {
        return "JsUI";
    }

    @JSFunction
    public JsUIText text(String text) {
        JsUIText view = init(new JsUIText());
        view.setText(text);
        return view;
    }

    @JSFunction
    public JsUIButton button(String text, Object clickAction) {
        JsUIButton view = init(new JsUIButton());
        view.setText(text);
        // A click action that is not a function is ignored, leaving the button with none.
        if (clickAction instanceof Function) {
            view.onClick((Function) clickAction);
        }
        return view;
    }

    /**
     * A text input holding the given text, or empty when none is given.
     */
    @JSFunction
    public JsUITextEditor edit(Object text) {
        JsUITextEditor view = init(new JsUITextEditor());
        // Undefined and null give an empty text. Anything else is converted the way JavaScript
        // converts to a string, e.g. 5 gives "5".
        view.setText(Undefined.isUndefined(text) || text == null ? "" : Context.toString(text));
        return view;
    }

    @JSFunction
    public JsUICheckbox checkbox(String text, Boolean checked) {
        JsUICheckbox view = init(new JsUICheckbox());
        view.setText(text);
        view.setChecked(checked);
        return view;
    }

    @JSFunction
    public JsUIChoiceBox choice(Scriptable items, Integer selected) {
        JsUIChoiceBox view = init(new JsUIChoiceBox());
        List<Object> list = ScriptUtils.toList(items);
        // A value that is not an array gives an empty choice list rather than an error.
        view.setItems(list != null ? ScriptUtils.toStringList(list) : new ArrayList<>());
        view.setSelected(selected);
        return view;
    }

    @JSFunction
    public JsUIImage image(String image) {
        JsUIImage view = init(new JsUIImage());
        view.setImage(image);
        return view;
    }

    /**
     * A column of the views in the array, or a row when orientation is 0.
     */
    @JSFunction
    public JsUILayout layout(Scriptable views, Object orientation) {
        JsUILayout view = init(new JsUILayout());
        view.setChildren(toViews(views));
        // An omitted orientation keeps the layout's default column. Any number is truncated to a
        // 32-bit int, e.g. 0.5 gives 0, a row.
        if (!Undefined.isUndefined(orientation)) {
            view.setOrientation(ScriptRuntime.toInt32(orientation));
        }
        return view;
    }

    @JSFunction
    public JsUIPages pages(Scriptable views) {
        JsUIPages view = init(new JsUIPages());
        view.setChildren(toViews(views));
        return view;
    }

    private <V extends JsUIView> V init(V view) {
        // Views take this factory's parent scope and the Object prototype, so they act as ordinary
        // script objects.
        ScriptRuntime.setObjectProtoAndParent(view, getParentScope());
        // Tags run ui0, ui1 and so on in creation order. Building the views in a different order
        // gives them different tags.
        view.setTag("ui" + nextTag++);
        return view;
    }

    /**
     * The views of a script array; other items are left out.
     */
    private List<JsUIView> toViews(Scriptable views) {
        List<JsUIView> result = new ArrayList<>();
        List<Object> items = ScriptUtils.toList(views);
        if (items != null) {
            for (Object item : items) {
                // Non-view items are dropped without notice, so there can be fewer children than
                // array items.
                if (item instanceof JsUIView) {
                    result.add((JsUIView) item);
                }
            }
        }
        return result;
    }
}
