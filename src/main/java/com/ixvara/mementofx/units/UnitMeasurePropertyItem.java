/*
 * Provides a single-choice property for picking a number unit. The choices are false followed by
 * every NumberUnits constant, shown as text through UnitMeasureStringConverter.
 * isSelectedCustomUnitProperty gives a binding that is true while CUSTOM is chosen, which can
 * drive the custom-unit text field's visibility.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.units.NumberUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;

public class UnitMeasurePropertyItem extends SingleChoiceFieldPropertyItem {

    public UnitMeasurePropertyItem(NumberUnits value, Consumer saver) {
        // A null value is replaced by false, so the initial selection always matches an entry in
        // the choice list.
        super("unit", NumberUnits.class,
                value != null ? value : false,
                saver, FXCollections.observableArrayList(createAllowValues()),
                new UnitMeasureStringConverter());
    }

    // false stands for "no unit" and precedes all units in the choice list
    private static List createAllowValues(){
        List units = new ArrayList();
        units.add(false);
        units.addAll(Arrays.asList(NumberUnits.values()));
        return units;
    }

    public BooleanBinding isSelectedCustomUnitProperty(){
        // The binding's only dependency is the object held by getObservableValue(), cast to
        // Observable, and it recomputes when that object invalidates. Each call creates a new
        // binding.
        return Bindings.createBooleanBinding(() -> NumberUnits.CUSTOM.equals(getValue()), (Observable) getObservableValue().get());
    }




}
