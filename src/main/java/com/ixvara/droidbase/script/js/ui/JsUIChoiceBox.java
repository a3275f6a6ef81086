/*
 * Exposes a single-selection list to scripts, caching the selected index and item list locally
 * while a bridge, when attached, holds the live selection. getSelected and setSelected keep the
 * cache in step with the bridge, and isChangedSelection compares the two to detect a selection
 * made on the native side since the last sync.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JsUIChoiceBox extends JsUIView<JsUIChoiceBox.IUIChoiceBoxBridge> {
    private Function changeAction;
    private int selected;
    private List<String> items;

    @JSFunction
    public JsUIChoiceBox onChange(Function changeAction){
        this.changeAction = changeAction;
        return this;
    }

    public Function getChangeAction() {
        return changeAction;
    }

    @JSGetter
    public int getSelected() {
        if (bridge != null){
            selected = bridge.getSelected();
        }
        return selected;
    }

    /**
     * True only when a bridge exists and its index differs from the cached one. For example, cache
     * 2 and bridge 4 gives true; calling getSelected first copies 4 into the cache, so this then
     * returns false.
     */
    public boolean isChangedSelection(){
        return bridge != null && bridge.getSelected() != selected ;
    }

    @JSSetter
    public void setSelected(int selected) {
        this.selected = selected;
        if (bridge != null){
            bridge.setSelected(selected);
        }
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Items are held only in this object and are never sent through the bridge interface, which
     * carries just the selected index.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public String getClassName() {
        return "JsUIChoiceBox";
    }

    public interface IUIChoiceBoxBridge {
        int getSelected();
        void setSelected(int selected);
    }
}
