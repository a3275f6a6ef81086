/*
 * Table column built from a field template, titled by it, that validates editor controls for
 * required fields. Cells call the static validator and isValid with their controls. The column
 * registers an empty-value validator once per control and treats a control as valid while it has
 * no validation message. Columns of other types, and columns of non-required fields, accept every
 * control.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class FieldTableColumn<T> extends TableColumn<Entry, T> {

    private FieldTemplate template;
    /**
     * Null unless the template is required.
     */
    private ValidationSupport validationSupport;

    public FieldTableColumn(FieldTemplate template) {
        super(template.getTitle());
        this.template = template;
        if (template.isRequired()) {
            this.validationSupport = new ValidationSupport();
        }
    }

    private void applyValidator(Control control, int rowIndex) {
        if (validationSupport != null) {
            // Cells reuse their editors, so a control seen before is not registered again.
            if (validationSupport.getRegisteredControls().contains(control))     {
                return;
            }

            if (template.isRequired()) {
                validationSupport.registerValidator(control, Validator.createEmptyValidator(CommonStrings.getString("field.validation.empty")));
            }
        }
    }

    private boolean isValid(Control control) {
        // Valid when this column does no validation or the control currently has no message.
        return validationSupport == null || !validationSupport.getHighestMessage(control).isPresent();
    }

    public static void validator(TableCell cell, Control control) {
        TableColumn column = cell.getTableColumn();
        if (column instanceof FieldTableColumn) {
            ((FieldTableColumn)column).applyValidator(control, cell.getIndex());
        }
    }

    public static boolean isValid(TableCell cell, Control control) {
        TableColumn column = cell.getTableColumn();
        // Cells outside a FieldTableColumn are never blocked.
        return column instanceof FieldTableColumn ? ((FieldTableColumn)column).isValid(control) : true;
    }

    public FieldTemplate getTemplate() {
        return template;
    }

}
