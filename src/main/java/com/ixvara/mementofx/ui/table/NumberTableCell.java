/*
 * Abstract base for numeric table cells. Subclasses create the input field and decide how a number
 * is written into it. This class switches between the formatted text and the input, and formats
 * the text with the supplied converter. The input is created on the first edit, validated through
 * the column and reused; Escape cancels the edit.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public abstract class NumberTableCell<E> extends TableCell<E, Number> {

    private TextField numberInput;
    /**
     * Formats the value shown outside editing; reading input back is left to the subclass field.
     */
    private StringConverter<Number> stringConverter;

    public NumberTableCell(StringConverter<Number> stringConverter) {
        this.stringConverter = stringConverter;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        if (numberInput == null) {
            numberInput = createNumberInput();
            FieldTableColumn.validator(this, numberInput);
            numberInput.setMinWidth(this.getWidth() - this.getGraphicTextGap()* 2);
            // Escape is handled on key release; committing is left to the handlers of the subclass
            // input.
            numberInput.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    event.consume();
                }
            });
        }
        // A null value starts editing at 0 rather than with an empty field.
        setNumberToInput(numberInput, (getItem() != null) ? getItem() : 0);
        super.startEdit();
        setText(null);
        setGraphic(numberInput);
        numberInput.selectAll();
        numberInput.requestFocus();
    }

    protected abstract void setNumberToInput(TextField numberInput, Number number);

    protected abstract TextField createNumberInput();

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText((getItem() != null) ? stringConverter.toString(getItem()) : "");
        setGraphic(null);
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (numberInput != null) {
                    setNumberToInput(numberInput, (getItem() != null) ? getItem() : 0);
                }
                setText(null);
                setGraphic(numberInput);
            } else {
                // A null value shows as an empty string, not as 0.
                setText((getItem() != null) ? stringConverter.toString(getItem()) : "");
                setGraphic(null);
            }
        }
    }

}
