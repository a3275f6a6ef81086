/*
 * Gives a template's unit as a predefined NumberUnits value or a custom unit string.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.units.NumberUnits;

public interface IMeasureField {

    NumberUnits getNumberUnit(FieldTemplate fieldTemplate);

    String getCustomNumberUnit(FieldTemplate fieldTemplate);

}
