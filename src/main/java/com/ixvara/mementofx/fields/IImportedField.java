/*
 * Supplies the IFieldParser that reads values for this field type.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;

public interface IImportedField {
    IFieldParser getFieldParser();
}
