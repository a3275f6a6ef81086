/*
 * Numeric cell for real values. It edits through a DoubleTextField using the real-field format and
 * commits the field's double value on Enter.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

public class RealTableCell<E> extends NumberTableCell<E> {

    public RealTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    @Override
    protected void setNumberToInput(TextField numberInput, Number number) {
        ((DoubleTextField)numberInput).setNumberValue(number);
    }

    @Override
    protected TextField createNumberInput() {
        // Enter commits only when the column validator accepts, and the event is consumed only on
        // commit.
        DoubleTextField field = new DoubleTextField(null, RealFieldController.format);
        field.setOnAction(event -> {
            if (FieldTableColumn.isValid(this, field)) {
                commitEdit(field.getDoubleValue());
                event.consume();
            }
        });
        return field;
    }
}
