/*
 * Base table cell that forwards validator registration and validity checks for its editor controls
 * to the owning column.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;

public class FieldTableCell<S,T> extends TableCell<S,T> {
    protected void validator(Control control) {
        FieldTableColumn.validator(this, control);
    }

    protected boolean isValid(Control control) {
        return FieldTableColumn.isValid(this, control);
    }

}
