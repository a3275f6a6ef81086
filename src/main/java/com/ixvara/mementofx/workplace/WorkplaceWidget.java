package com.ixvara.mementofx.workplace;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;

/**
 * A library widget as a workplace node: the key is "widget." plus the widget uuid and the value is
 * the widget as JSON.
 */
public class WorkplaceWidget extends WorkplaceLibraryNodeBase {
    /**
     * Must equal the part before the dot in getWorkplaceNodeKey, as WorkplaceHelper looks nodes up
     * by it.
     */
    static final String NODE_TYPE = "widget";

    private Widget widget;

    /**
     * For WorkplaceHelper, which makes nodes by class and then parses them.
     */
    public WorkplaceWidget() {
    }

    public WorkplaceWidget(Widget widget) {
        this.widget = widget;
    }

    @Override
    public String getWorkplaceNodeKey() {
        // Needs a widget: a node made by the no-argument constructor has one only after parse.
        return NODE_TYPE + "." + widget.getUuid();
    }

    @Override
    public String getWorkplaceNodeValue() {
        return ModelUtils.gson.toJson(widget);
    }

    /**
     * The node key and the library it was pulled for win over whatever the JSON holds.
     */
    @Override
    public void parse(String value, String key, String libUUID, boolean shared) {
        widget = ModelUtils.gson.fromJson(value, Widget.class);
        // key is the id part of the node key and may be null.
        widget.setUuid(key);
        widget.setLibraryUUID(libUUID);
    }

    @Override
    public void save() {
        widget.persist();
    }

    /**
     * The node carries no library, so the widget is removed from whichever library holds it.
     */
    @Override
    public void delete(String key) {
        // Removing an absent key changes nothing, so libraries without the widget are unaffected;
        // one commit covers all libraries.
        Database.DB.libraries().keySet().forEach(libUUID -> Database.DB.widgets(libUUID).remove(key));
        Database.DB.commit();
    }
}
