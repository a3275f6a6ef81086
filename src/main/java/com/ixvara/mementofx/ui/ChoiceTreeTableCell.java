/*
 * A table cell for an entry's tree-choice field. It shows the selected choice items joined by a
 * delimiter, either as titles or as full paths. Editing puts a button in the cell, and pressing
 * the button opens the field controller's tree popup anchored to it. The popup's callback commits
 * the choice items whose codes were selected. The button is created once, and its text is
 * refreshed at each edit.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.ui.table.FieldTableCell;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.TextAlignment;

public class ChoiceTreeTableCell extends FieldTableCell<Entry,List<ChoiceFieldControllerBase.ChoiceItem>> {
    private Button popupButton;
    private final FieldTemplate template;
    private final boolean displayFullPath;
    private final String delimiter;
    private final ChoiceFieldControllerBase.ChoiceItems items;

    public ChoiceTreeTableCell(FieldTemplate template, boolean displayFullPath, String delimiter, ChoiceFieldControllerBase.ChoiceItems items) {
        this.template = template;
        this.displayFullPath = displayFullPath;
        this.delimiter = delimiter;
        this.items = items;
    }

    @Override
    public void startEdit() {
        // Edit mode starts only when the cell, the table and the column are all editable.
        if (! isEditable() ||
                ! getTableView().isEditable() ||
                ! getTableColumn().isEditable()) {
            return;
        }

        if (popupButton == null) {
            popupButton = new Button(getItemText());
            popupButton.setFocusTraversable(false);
            popupButton.setMaxWidth(Double.MAX_VALUE);
            popupButton.setTextAlignment(TextAlignment.LEFT);
            popupButton.setAlignment(Pos.BASELINE_LEFT);
            popupButton.setOnAction(this::onOpenTreePopup);
            popupButton.addEventHandler(KeyEvent.KEY_TYPED, event -> {
                KeyCode code = event.getCode();
                // KEY_TYPED events always carry KeyCode.UNDEFINED, so any typed character cancels
                // the edit.
                if (code.equals(KeyCode.UNDEFINED) ||
                        code.equals(KeyCode.ESCAPE)) {
                    ChoiceTreeTableCell.this.cancelEdit();
                }
            });
        } else {
            popupButton.setText(getItemText());
        }
        super.startEdit();
        setText(null);
        setGraphic(popupButton);
    }

    private void onOpenTreePopup(ActionEvent actionEvent) {
        // The row's entry is taken from the table items at this cell's index, and the template's
        // uuid selects the field within it.
        Entry entry = getTableView().getItems().get(getIndex());
        EntryField field = entry.getField(template.getUuid());
        // The cast requires the template's controller to be a TreeFieldController; any other
        // controller throws ClassCastException.
        TreeFieldController ctl = (TreeFieldController) template.getController();

        ctl.showPopupTreeView(entry,field, popupButton, selected -> {
            if (isEditing()) {
                // The commit happens only while still editing. All items are flattened and
                // filtered by the selected codes, so the result follows the flattened list order,
                // and codes with no matching item are dropped.
                commitEdit(ChoiceFieldControllerBase.ChoiceItem.flatItems(ctl.listItems(template).list()).stream().filter(c -> selected.contains(c.getCode())).collect(Collectors.toList()));
            }
        });
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItemText());
        setGraphic(null);
    }

    private String getItemText() {
        // For example, with displayFullPath false, delimiter "; " and titles "Red" and "Blue", the
        // text is "Red; Blue".
        return getItem().stream().map(i -> displayFullPath ? i.getFullPath(items.list()) : i.title).collect(Collectors.joining(delimiter));
    }

    @Override
    public void updateItem(List<ChoiceFieldControllerBase.ChoiceItem> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(popupButton);
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }
}
