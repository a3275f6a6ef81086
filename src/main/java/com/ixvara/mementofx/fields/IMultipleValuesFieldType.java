/*
 * Returns an entry field's content as a list of strings.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

public interface IMultipleValuesFieldType {
    List<String> getStringValues(EntryField entryField);
}
