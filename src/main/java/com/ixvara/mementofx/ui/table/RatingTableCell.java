package com.ixvara.mementofx.ui.table;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

import org.controlsfx.control.Rating;

/**
 * Shows the value as stars. Like CheckBoxTableCell, the stars are bound both ways to the cell's
 * value property, so a click writes the new rating straight back without an edit mode. The stars
 * are disabled while the table, column or cell is not editable.
 */
public class RatingTableCell<E> extends FieldTableCell<E, Number> {

    private final Rating rating;
    /**
     * Cells are reused for other rows, so the binding is kept here to undo it on the next update.
     */
    private DoubleProperty boundProperty;

    public RatingTableCell(int maxRating) {
        rating = new Rating(maxRating);
        rating.getStyleClass().add("small_rating");
        // A click on a star sets that whole number of stars.
        rating.setPartialRating(false);
    }

    @Override
    protected void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);

        // Unbinding first stops a reused cell from writing its stars into the previous row's
        // property.
        if (boundProperty != null) {
            rating.ratingProperty().unbindBidirectional(boundProperty);
            boundProperty = null;
        }

        if (empty) {
            setGraphic(null);
            return;
        }

        TableColumn<E, Number> column = getTableColumn();
        ObservableValue<Number> value = column != null ? column.getCellObservableValue(getIndex()) : null;
        // Only a DoubleProperty can be bound both ways. Other values are shown, but clicks are not
        // written back.
        if (value instanceof DoubleProperty) {
            boundProperty = (DoubleProperty) value;
            rating.ratingProperty().bindBidirectional(boundProperty);
        } else {
            // A null value shows zero stars.
            rating.setRating(item != null ? item.doubleValue() : 0);
        }

        if (getTableView() != null && column != null) {
            // bind replaces the binding from the previous update.
            rating.disableProperty().bind(Bindings.not(
                    getTableView().editableProperty().and(column.editableProperty()).and(editableProperty())));
        }
        setGraphic(rating);
    }
}
