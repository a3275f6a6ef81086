/*
 * Lists a library's fields in a table with an editable permission column: default (-1), invisible
 * (0) or read-only (1). Each row holds a field and its `FieldRightModel3` entry, matched by field
 * number from the caller's `fieldsPermissions` list. Committing an edit updates the row, then
 * adds, removes or replaces the entry in that list. As a result, the list keeps entries only for
 * fields with an explicit permission.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.VBox;

public class EditFieldPermissionsController extends VBox {
    public TableView<FieldPermissionItem> fieldPermissionsTable;
    public TableColumn<FieldPermissionItem, String> fieldName;
    public TableColumn<FieldPermissionItem, Integer> fieldPermission;

    /**
     * The caller's list, changed in place by edit commits.
     */
    private ObservableList<FieldRightModel3> fieldsPermissions;

    public void init(String libUUID, final ObservableList<FieldRightModel3> fieldsPermissions) {

        this.fieldsPermissions = fieldsPermissions;

        // Each row starts with the first matching entry, or null when the field has none.
        fieldPermissionsTable.setItems(FXCollections.observableArrayList(ModelUtils.getFields(libUUID).stream()
                .map(f -> new FieldPermissionItem(f, findFieldPermission(f)))
                .collect(Collectors.toList())));

        fieldName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().field.getTitle()));
        // -1 means no explicit permission for the field
        fieldPermission.setCellValueFactory(param -> new SimpleObjectProperty(param.getValue().permission != null ?
                param.getValue().permission.getRight() : -1));
        // The choices are -1, 0 and 1. The converter labels 0 and 1, and shows any other value,
        // including -1, as the default.
        fieldPermission.setCellFactory(ChoiceBoxTableCell.forTableColumn(TextUtils.creteStringConverter(object -> {
            if(object == 0) return CommonStrings.getString("field.permission.invisible");
            else if(object == 1) return CommonStrings.getString("field.permission.readonly");
            return CommonStrings.getString("field.choice.default");
        }), -1, 0, 1));
        fieldPermission.setOnEditCommit(event -> {
            // The old entry is looked up before the row changes, so the transitions below can be
            // told apart.
            FieldRightModel3 oldPermission = findFieldPermission(event.getRowValue().field);
            FieldRightModel3 permission = event.getRowValue().setPermission(event.getNewValue());
            // Choosing -1 removes an existing entry. Choosing 0 or 1 where none existed appends
            // one; for field 3 set to read-only, that is `new FieldRightModel3(3, 1)`. Otherwise,
            // the row's updated entry replaces the old one at its index.
            if(permission == null && oldPermission != null) fieldsPermissions.remove(oldPermission);
            else if(permission != null && oldPermission == null) fieldsPermissions.add(permission);
            else if(permission != null && oldPermission != null)  fieldsPermissions.set(fieldsPermissions.indexOf(oldPermission), permission);
        });

    }

    private FieldRightModel3 findFieldPermission(final FieldTemplate field) {

        // The first entry whose `mNumber` equals the field number wins.
        return fieldsPermissions.stream()
                .filter(f -> f.mNumber == field.getNumber())
                .findFirst().orElse(null);
    }

    private static class FieldPermissionItem{
        private FieldTemplate field;
        private FieldRightModel3 permission;

        public FieldPermissionItem(FieldTemplate field, FieldRightModel3 permission) {
            this.field = field;
            this.permission = permission;
        }

        /**
         * Returns the row's resulting entry, or null when the field is back to default. An
         * existing entry is updated in place rather than replaced.
         */
        public FieldRightModel3 setPermission(int value) {

            if(value == -1 && permission != null) permission = null;
            else if(value >= 0 && permission == null) permission = new FieldRightModel3(field.getNumber(), value);
            else if(value >= 0 && permission != null) permission.setRight(value);

            return permission;
        }
    }
}
