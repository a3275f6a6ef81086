/*
 * Turns a boolean entry field into the CSV text "true" or "false", ignoring the formatter options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.BooleanFieldController;

public class BoolFieldExporter implements IFieldExporter {

    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        // A controller other than BooleanFieldController fails this cast with a
        // ClassCastException.
        return ((BooleanFieldController)field.getTemplate().getController()).getBooleanValue(field) ? "true" : "false";
    }

}
