/*
 * Writes a map field's objects into one CSV cell, appending each object's formatted coordinates in
 * list order. The divider from the ManyValuesFieldFormatter options separates the objects.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;

public class MapFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }

    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        StringBuilder res = new StringBuilder();
        List<MapFieldController.MapObject> coords = ((MapFieldController)field.getTemplate().getController()).getObjects(field);
        coords.stream().forEach(c -> {
            // The divider is added only once the builder already holds text, so there is no
            // leading separator; an empty list yields an empty string.
            if (res.length()>0){ res.append(options.divider); }
            // The same divider is also handed to getFormattedLatLng.
            res.append(c.getFormattedLatLng(options.divider));
        });
        return res.toString();
    }
}
