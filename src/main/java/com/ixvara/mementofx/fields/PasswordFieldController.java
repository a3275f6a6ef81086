/*
 * Supplies a single-line text field whose value is masked, built on StringFieldAdvController,
 * which provides most of its behavior. Editing uses a PasswordTextField. The card view shows a
 * fixed mask that a click swaps with the real value. The table column renders cells through
 * PasswordTableCell and writes committed edits back with setTextToContent. Default-value options
 * and uniqueness are turned off for this field type.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.controls.PasswordTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.PasswordTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class PasswordFieldController extends StringFieldAdvController {
    /**
     * Fixed mask shown in place of the value; its length does not follow the length of the stored
     * text.
     */
    private static final String PASS_HIDE_STRING = "*******";

    @Override
    public String getTitle() {
        return "field.type.pass";
    }

    @Override
    public String getCode() {
        return "ft_psw";
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        PasswordTextField passField = new PasswordTextField();
        passField.setText(getStringValue(field));
        setEditWidth(field, passField);
        passField.setPromptText(field.getTemplate().getHint());
        return passField;

    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Reuses the parent's view node, which this cast assumes to be a Label, and then
        // overwrites its text with the mask.
        Label label = (Label) super.createCardView(field, parent);
        label.setText(PASS_HIDE_STRING);

        // Each click toggles the label: if it shows the mask it switches to the stored value,
        // otherwise it goes back to the mask; the value is read from the field on each reveal, not
        // captured once.
        label.setOnMouseClicked(event -> {

            String text = label.getText();
            label.setText(
                    PASS_HIDE_STRING.equals(text) ?
                            getStringValue(field) :
                            PASS_HIDE_STRING
            );
        });
        return label;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> column = new FieldTableColumn<String>(field);
        // Each cell value is the raw string of this template's field in the row's entry; the cell
        // factory decides how it is masked.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getField(field.getUuid()).getStringValue()));
        column.setCellFactory(param -> new PasswordTableCell<>());
        // Committed edits go through TableUtils with the library, and setTextToContent stores the
        // new text in the entry's field.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setTextToContent(inst, v)));
        return column;
    }
}
