/*
 * Writes a duration field as the whole-number value of its stored content.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class DurationFieldExporter implements IFieldExporter {

    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {

        // longValue() drops any fractional part; missing content yields null, not an empty string.
        return field.getContent().getRealContent() != null
                ? String.valueOf(field.getContent().getRealContent().longValue())
                : null;
    }
}
