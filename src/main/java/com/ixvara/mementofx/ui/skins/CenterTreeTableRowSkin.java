/*
 * Row skin that lets the default layout run first, then moves the row's graphic so it sits
 * vertically centred: its top goes to half the row height minus half its preferred height, less
 * its layout-bounds minY offset.
 */
package com.ixvara.mementofx.ui.skins;

import javafx.scene.Node;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.skin.TreeTableRowSkin;

public class CenterTreeTableRowSkin<T> extends TreeTableRowSkin<T> {
    public CenterTreeTableRowSkin(TreeTableRow<T> treeTableRow) {
        super(treeTableRow);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        Node graphic = null;
        if (graphicProperty() != null && (graphic = graphicProperty().get()) != null) {
            // The extra 3 pixels only feed the height query below; the graphic's width and x
            // position stay as laid out.
            double graphicWidth = graphic.prefWidth(-1) + 3.0;
            double ph = graphic.prefHeight(graphicWidth);
            // center the graphic vertically in the row
            graphic.setLayoutY(h / 2 - ph / 2 - graphic.getLayoutBounds().getMinY());
        }
    }
}
