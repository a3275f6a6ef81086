/*
 * A table cell that edits a list-valued column with a multi-select CheckComboBox. Outside editing,
 * it shows the values as text joined by ", " through the converter. During an edit, it shows the
 * combo box with the current values checked. The combo box is built on the first edit and reused
 * after that. Closing its popup commits the checked items as a new list, and a typed key cancels
 * the edit.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.utils.TextUtils;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

public class CheckComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>> {
    private final ObservableList<T> items;
    private CheckComboBox<T> choiceBox;
    private StringConverter<T> converter;

    public CheckComboBoxTableCell(StringConverter<T> converter, ObservableList<T> items) {
        this.items = items;
        // With a null converter, a toString-based converter is used instead, so getItemText always
        // has a converter to call.
        this.converter = converter != null ? converter : TextUtils.creteStringConverter(Object::toString);
    }

    @Override
    public void startEdit() {
        // Edit mode starts only when the cell, the table and the column are all editable;
        // otherwise nothing changes.
        if (! isEditable() ||
                ! getTableView().isEditable() ||
                ! getTableColumn().isEditable()) {
            return;
        }

        if (choiceBox == null) {
            choiceBox = new CheckComboBox<T>(items);
            choiceBox.setMaxWidth(Double.MAX_VALUE);
            // The combo box ignores the mouse while its popup is open and takes it back when the
            // popup hides.
            choiceBox.addEventHandler(ComboBox.ON_SHOWN, event -> choiceBox.setMouseTransparent(true));
            choiceBox.addEventHandler(ComboBox.ON_HIDDEN, event -> {
                if (isEditing()) {
                    // The committed value is a new list copied from the check model, so it stays
                    // unchanged when the checks are cleared and refilled on the next edit.
                    commitEdit(FXCollections.observableArrayList(choiceBox.getCheckModel().getCheckedItems()));
                }
                choiceBox.setMouseTransparent(false);

            });
            choiceBox.addEventHandler(KeyEvent.KEY_TYPED, event -> {
                KeyCode code = event.getCode();
                // JavaFX reports KeyCode.UNDEFINED for every KEY_TYPED event, so any typed
                // character cancels the edit here, not only Escape.
                if (code.equals(KeyCode.UNDEFINED) ||
                    code.equals(KeyCode.ESCAPE)) {
                    CheckComboBoxTableCell.this.cancelEdit();
                }
            });
            // The subclass hook runs once, when the combo box is created and before the converter
            // is set on it.
            onCustomizeChoiceBox(choiceBox);
            if (converter != null) {
                choiceBox.setConverter(converter);
            }
        }

        // The item must be non-null here, because forEach is called on it; the checks are rebuilt
        // from it on every edit.
        ObservableList<T> ts = getItem();
        choiceBox.getCheckModel().clearChecks();
        ts.forEach(i -> choiceBox.getCheckModel().check(i));

        super.startEdit();
        setText(null);
        setGraphic(choiceBox);
    }

    protected void onCustomizeChoiceBox(CheckComboBox<T> choiceBox) {
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItemText());
        setGraphic(null);
    }

    private String getItemText() {
        // For example, items "a" and "b" give "a, b", and an empty list gives an empty string.
        return getItem().stream().map(t -> converter.toString(t)).collect(Collectors.joining(", "));
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            // The combo box is null if this cell has never started an edit; otherwise its checks
            // are re-synced to the new item.
            if (choiceBox != null) {
                choiceBox.getCheckModel().clearChecks();
                this.getItem().forEach(i -> choiceBox.getCheckModel().check(i));
            }
            setText(null);
            setGraphic(choiceBox);
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }

    public ObservableList<T> getItems() {
        return items;
    }
}
