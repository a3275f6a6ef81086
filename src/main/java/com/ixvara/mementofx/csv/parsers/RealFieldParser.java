/*
 * Parses a text cell into a field's real-number content, storing null for empty text and turning
 * any malformed number into a FieldParseException whose message starts with the rejected value.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class RealFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        try {
            // Double.parseDouble accepts forms such as "3.5", "-2" or "1e3"; text like "abc"
            // throws NumberFormatException and ends up in the catch below.
            field.getContent().setRealContent(CommonUtils.isEmpty(value) ? null : Double.parseDouble(value));
        } catch (NumberFormatException e){
            throw new IFieldParser.FieldParseException(value+" is not a number", e);
        }
    }
}
