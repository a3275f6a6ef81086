/*
 * Converts geolocations from a script value or from delimited text into map objects and hands them
 * to a saver supplied by the caller. A chain of script geolocations is followed through next(),
 * and each link keeps its coordinates and address. Text is read as alternating latitude and
 * longitude values separated by the options' divider, taken two at a time.
 */
package com.ixvara.mementofx.csv.parsers;

import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class MapFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    /**
     * Receives the field and the parsed map objects and decides how they are stored.
     */
    private final BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver;

    public MapFieldParser(BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver) {
        this.itemsSaver = itemsSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        if (value != null && value instanceof JSGeolocations) {
            List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
            JSGeolocations locations = (JSGeolocations) value;
            // The walk ends when next() returns null, and each link adds one map object.
            while(locations != null) {
                mapObjects.add(new MapFieldController.MapObject(new LatLong(locations.lat().doubleValue(), locations.lng().doubleValue()), locations.address()));
                locations = locations.next();
            }
            itemsSaver.accept(field, mapObjects);
        }
        else {
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String sourceValue, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options)
            throws FieldParseException {
        List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
        String[] items = sourceValue.split(Pattern.quote(options.divider));
        int index = 0;
        while (index < items.length) {
            // A trailing value without a partner is ignored: with divider ";", "1;2;3" gives one
            // location at 1,2.
            if (index + 1 < items.length) {
                try {
                    // The pair is joined again with a comma for fromLatLng; any failure aborts the
                    // whole parse, so no objects are saved.
                    mapObjects.add(MapFieldController.MapObject.fromLatLng(items[index] + "," + items[index + 1], ","));
                    index += 2;
                } catch (Exception ex) {
                    throw new FieldParseException("Can't parse location: " + ex.getLocalizedMessage(), ex);
                }
            }
            else {
                break;
            }
        }
        itemsSaver.accept(field, mapObjects);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
