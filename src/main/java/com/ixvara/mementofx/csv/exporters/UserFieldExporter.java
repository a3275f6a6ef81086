/*
 * Writes a user field as the usernames of its linked user objects, joined by the divider from the
 * ManyValuesFieldFormatter options (default ",").
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.stream.Collectors;

public class UserFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }

    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        // Usernames keep the controller's list order; an empty list gives an empty string, and a
        // divider inside a username is not escaped.
        return ((UserFieldController) field.getController()).getObjects(field).stream().map(o -> o.getUsername()).collect(Collectors.joining(options.divider));
    }
}
