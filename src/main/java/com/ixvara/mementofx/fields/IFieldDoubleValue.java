/*
 * Exposes an entry field's value as a Double, with the template's Format for displaying it.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.Format;

public interface IFieldDoubleValue {
    Double getDoubleValue(EntryField entryField);
    Format getDoubleValueTextFormat(FieldTemplate template);
}
