/*
 * Defines the contract each widget kind implements: createData computes a result for a widget from
 * a library, createView turns that same object into a JavaFX node, and getOptionsBuilder supplies
 * the editor for the widget's settings.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public interface IWidgetBuilder {
    Object createData(Widget widget, LocalLibrary library);
    Node createView(Pane parent, Widget widget, Object data);
    IWidgetOptionsBuilder getOptionsBuilder();

    /**
     * Returns the input list unchanged when the widget has no filter; otherwise returns the
     * entries that the widget's filter keeps.
     */
    default List<Entry> filterEntries(Map<String, FieldTemplate> fields, Widget widget, List<Entry> entries){
        if (StringUtils.isNotEmpty(widget.getFilter())) {
            LibraryFilter filter = LibraryFilter.widgetFilter(widget, fields);
            entries = filter.filter(entries);
        }
        return entries;
    }

    /**
     * The default leaves the node untouched and returns false, in line with isSupportUpdate also
     * defaulting to false.
     */
    default boolean update(Widget widget, Node node, Object data){
        return false;
    }

    default boolean isSupportUpdate() {
        return false;
    }
}
