/*
 * Stores a text value as integer content; empty text stores null.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class IntFieldParser implements IFieldParser {

    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        try {
            // The text is not trimmed, so " 42" fails with the not-a-number error, as does any
            // value outside the int range.
            field.getContent().setIntContent(CommonUtils.isEmpty(sourceValue) ? null : Integer.parseInt(sourceValue));
        }
        catch (NumberFormatException ex) {
            throw new FieldParseException(sourceValue + " is not a number", ex);
        }
    }


}
