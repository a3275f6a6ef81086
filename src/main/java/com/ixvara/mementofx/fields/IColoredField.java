/*
 * Lets a field type give a colour for an entry field.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

public interface IColoredField {

    Integer getColor(EntryField entryField);
}
