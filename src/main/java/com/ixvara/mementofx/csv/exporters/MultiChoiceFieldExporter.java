/*
 * Exports a multi-choice field by asking its controller for the selected values joined with the
 * divider from the ChoiceFieldFormatter options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

public class MultiChoiceFieldExporter implements IFieldExporter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) {
        return ((MultiChoiceFieldController)field.getTemplate().getController()).getStringValue(field, options.divider);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // The true flag makes the options node show the delimiter text field; the default divider
        // is ",".
        return new ChoiceFieldFormatter(true);
    }
}
