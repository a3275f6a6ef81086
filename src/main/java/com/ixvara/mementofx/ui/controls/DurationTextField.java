/*
 * Edits a duration as a row of text fields, one per time unit whose ordinal falls between
 * minAccuracy and maxAccuracy inclusive. DateUtils.splitDurationByUnits splits the value into
 * per-unit counts indexed by ordinal. getValue sums each field's count times that unit's round
 * value. Each field's id is its unit name, which is how setValue, getValue and getTextFields find
 * it with lookup.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.TimeUnits;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.textfield.CustomTextField;

public class DurationTextField extends GridPane {
    /**
     * These fields are public. setValue reads them again, so changing them after construction
     * changes how later values are split.
     */
    public TimeUnits maxAccuracy;
    public TimeUnits minAccuracy;
    private double padding;

    public DurationTextField(TimeUnits minAccuracy, TimeUnits maxAccuracy, double value) {
        super();
        this.maxAccuracy = maxAccuracy;
        this.minAccuracy = minAccuracy;

        int[] field = DateUtils.splitDurationByUnits((long)value, timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() &&
                timeUnit.ordinal() <= maxAccuracy.ordinal());

        // The loop runs from the highest ordinal down, so the unit with the highest ordinal in
        // range gets the leftmost field.
        for (int i = TimeUnits.values().length - 1; i >= 0; i--) {
            TimeUnits timeUnits = TimeUnits.values()[i];
            if (timeUnits.ordinal() >= minAccuracy.ordinal() && timeUnits.ordinal() <= maxAccuracy.ordinal()) {
                addEditDurationUnitTextField(this, field[timeUnits.ordinal()], timeUnits);
            }
        }
    }

    public void setValue(double value) {
        int[] field = DateUtils.splitDurationByUnits((long)value, timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() &&
                timeUnit.ordinal() <= maxAccuracy.ordinal());
        for (TimeUnits timeUnits : TimeUnits.values()) {
            // Units outside the range have no field, so the lookup returns null and they are
            // skipped.
            TextField textField = (TextField) lookup("#" + timeUnits.name());
            if (textField != null) {
                textField.setText(String.valueOf(field[timeUnits.ordinal()]));
            }
        }
    }

    public List<TextField> getTextFields() {
        return Stream.of(TimeUnits.values()).map(interval ->
                (TextField) lookup("#" + interval.name())
        ).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public double getValue() {
        double value = 0;
        for (TimeUnits timeUnits : TimeUnits.values()) {
            TextField textField = (TextField) lookup("#" + timeUnits.name());
            if (textField != null) {
                // Empty or non-numeric text counts as 0.
                long v = NumberUtils.toLong(textField.getText(), 0);
                // For example, text 2 in a unit whose round value is 60 adds 120.
                value += v * timeUnits.getRoundValue();
            }
        }
        return value;
    }

    private void addEditDurationUnitTextField(GridPane grid, int value, TimeUnits unit) {
        addEditDurationUnitTextField(grid, value, unit.name(), CommonStrings.getString("short_duration_" + unit.name().toLowerCase(Locale.ROOT)));
    }

    private void addEditDurationUnitTextField(GridPane grid, int value, String id, String caption) {
        // The column is the number of constraints added so far, so each call appends to the right.
        int column = grid.getColumnConstraints().size();

        Label captionLabel = new Label(caption);
        CustomTextField textField = new CustomTextField();
        textField.setText(String.valueOf(value));
        textField.setId(id);
        captionLabel.setStyle("-fx-font-size:14; -fx-text-fill: #777777");
        textField.setRight(captionLabel);
        textField.setPadding(new Insets(5,5,5,5));
        textField.setAlignment(Pos.CENTER_RIGHT);

        // Fields go at column plus one, so the first field sits in column 1 and column 0 stays
        // empty.
        grid.add(textField, column+1, 0);
        grid.getColumnConstraints().add(new ColumnConstraints());
        // Every field has a 5 px right margin, and all fields except the first also get a 5 px
        // left margin.
        GridPane.setMargin(textField, new Insets(0, 5, 0, column == 0 ? 0 : 5));
        onCustomizeTextField(textField);
    }

    /**
     * Subclasses can override this hook. It is called once for each field after the field is
     * placed in the grid.
     */
    protected void onCustomizeTextField(CustomTextField textField) {
    }


}
