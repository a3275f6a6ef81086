/*
 * Stands in for widgets of an unrecognised type: it supplies no data, no view and no options
 * builder, so callers receive null from each of its three methods.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class UnknownWidgetBuilder implements IWidgetBuilder {

    @Override
    public Object createData(final Widget widget, final LocalLibrary library) {
        return null;
    }

    @Override
    public Node createView(final Pane parent, final Widget widget, final Object data) {
        return null;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return null;
    }

}
