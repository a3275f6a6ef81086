/*
 * Supplies an entry field's default calculation value: the raw string from its template's
 * controller.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.EntryField;

public interface ICalcValue {

    default String getCalcValue(EntryField field)
    {
        return field.getTemplate().getController().getRawStringValue(field);
    }

}
