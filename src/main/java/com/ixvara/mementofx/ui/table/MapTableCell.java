/*
 * Object-list table cell fixed to map objects. It adds no behaviour of its own, so naming, opening
 * and creating objects all come from the callbacks passed to the parent.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

public class MapTableCell<E extends Entry> extends ObjectsTableCell<E, MapFieldController.MapObject> {

    public MapTableCell(StringConverter<MapFieldController.MapObject> nameConverter, IObjectOpener<E, MapFieldController.MapObject> objectOpener, Function<ObjectsTableCell<E, MapFieldController.MapObject>, List<MapFieldController.MapObject>> objectCreator) {
        super(nameConverter, objectOpener, objectCreator);
    }
}
