/*
 * Number cell for whole numbers, edited in an IntegerTextField whose Enter commits the field's int
 * value once the column validator passes.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.IntegerTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * NumberTableCell for integer values
 */
public class IntTableCell<E> extends NumberTableCell<E> {

    public IntTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    @Override
    protected void setNumberToInput(TextField numberInput, Number number) {
        // intValue truncates, so 3.7 shows as 3.
        numberInput.setText(String.valueOf(number.intValue()));
    }

    @Override
    protected TextField createNumberInput() {
        IntegerTextField field = new IntegerTextField();
        field.setOnAction(event -> {
            if (FieldTableColumn.isValid(this, field)) {
                commitEdit(field.getIntValue());
                // Consumed only on commit, so an invalid value leaves the event to propagate.
                event.consume();
            }
        });
        return field;
    }
}
