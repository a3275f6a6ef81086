/*
 * Exports a field as the raw string its template's controller reports, with no formatter and the
 * options ignored.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class DefaultFieldExporter implements IFieldExporter {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
