/*
 * Reads a text cell as a boolean and stores it as integer content, 1 or 0.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class BoolFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // After trimming, only "true" in any case or "1" gives 1, so " TRUE " gives 1 while "yes"
        // or "" gives 0.
        int value = sourceValue.trim().equalsIgnoreCase("true") || sourceValue.trim().equals("1") ? 1 : 0;
        field.getContent().setIntContent(value);
    }

}
