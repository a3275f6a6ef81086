/*
 * Table cell for duration values held as Double, edited through a DurationTextField made of
 * several text fields whose units range from the min to the max accuracy. The editor is built on
 * the first edit and reused. Pressing Enter in any of its fields commits the editor's value once
 * every field validates. Display text comes from the supplied string converter, and a null item
 * shows no text.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.units.TimeUnits;

import javafx.geometry.Insets;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.CustomTextField;

public class DurationTableCell<E> extends FieldTableCell<E, Double> {

    /**
     * Read only when the editor is first built, so changing these after the first edit leaves the
     * existing editor unchanged.
     */
    public TimeUnits maxAccuracy;
	public TimeUnits minAccuracy;

	private DurationTextField durationEditor;
   private StringConverter<Double> stringConverter;

	public DurationTableCell(TimeUnits minAccuracy, TimeUnits maxAccuracy, StringConverter<Double> stringConverter) {
        this.maxAccuracy = maxAccuracy;
		this.minAccuracy = minAccuracy;
        this.stringConverter = stringConverter;
	}

    @Override
	public void startEdit() {
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}

        if (durationEditor == null) {
            // A null item starts the editor at 0.0.
            durationEditor = new DurationTextField(minAccuracy, maxAccuracy, getItem() != null ? getItem() : 0.0) {
                @Override
                protected void onCustomizeTextField(CustomTextField customTextField) {
                    // Each inner field gets zero padding and a 5-pixel right margin in its grid.
                    customTextField.setPadding(new Insets(0, 0, 0, 0));
                    GridPane.setMargin(customTextField, new Insets(0, 5, 0, 0));
                    customTextField.setOnAction(event -> {
                        // One invalid field blocks the commit of the whole duration.
                        if (DurationTableCell.this.durationEditor.getTextFields().stream().anyMatch(c -> !DurationTableCell.this.isValid(c))) {
                            return;
                        }
                        DurationTableCell.this.commitEdit(getValue());
                    });
                }
            };

            // Every inner field is registered with the column validator, not the editor as a
            // whole.
            durationEditor.getTextFields().forEach(this::validator);
            durationEditor.setMinWidth(getWidth() - getGraphicTextGap() * 2);
        } else {
            durationEditor.setValue(getItem() != null ? getItem() : 0.0);
        }

		super.startEdit();
		setText(null);
		setGraphic(durationEditor);
	}

    @Override
	public void cancelEdit() {
		super.cancelEdit();
        setGraphic(null);
        // Cancelling restores the converted text; a null item leaves the cell blank.
        setText(getItem() != null ? stringConverter.toString(getItem()) : null);
	}

	@Override
	public void updateItem(Double item, boolean empty) {
		super.updateItem(item, empty);

		if (isEmpty()) {
			setText(null);
			setGraphic(null);
		} else {
			if (isEditing()) {
                if (durationEditor != null) {
                    durationEditor.setValue(getItem() != null ? getItem() : 0.0);
                }

                setText(null);
                setGraphic(durationEditor);
            } else {
                setText(getItem() != null ? stringConverter.toString(getItem()) : null);
				setGraphic(null);
			}
		}

    }


}
