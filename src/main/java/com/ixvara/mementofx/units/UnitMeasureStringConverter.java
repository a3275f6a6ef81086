/*
 * Turns a unit choice into localized display text for the unit picker; conversion only goes one
 * way.
 */
package com.ixvara.mementofx.units;

import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import javafx.util.StringConverter;

public class UnitMeasureStringConverter extends StringConverter<Object> {

    @Override
    public String toString(Object object) {
        // For a NumberUnits constant named ABC in category XYZ, the keys are uom_category_xyz and
        // uom_abc, joined as "category : unit". Any other object, including false or null, gives
        // the "none" string.
        return object instanceof NumberUnits
                ? CommonStrings.getString("uom_category_" + ((NumberUnits)object).getCategory().name().toLowerCase())
                + " : " + CommonStrings.getString("uom_" + ((NumberUnits)object).name().toLowerCase())
                : CommonStrings.getString("none");
    }

    @Override
    public Object fromString(String string) {
        // Text is never parsed back into a unit, so this always returns null.
        return null;
    }
}
