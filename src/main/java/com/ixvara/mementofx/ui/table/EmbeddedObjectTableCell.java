/*
 * Object-list cell for embedded objects that adds an Edit entry at the top of each object's
 * context menu. Edit selects the row and passes the object to the supplied editor. When the editor
 * returns a replacement, the cell commits a copy of the row's list with that object swapped in at
 * the same position.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.control.MenuItem;

import org.jetbrains.annotations.NotNull;

public class EmbeddedObjectTableCell<E extends Entry> extends ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>  {
    /**
     * Returns the edited object, or null to leave the list unchanged.
     */
    private BiFunction<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, EmbeddedObjectFieldController.EmbeddedObject, EmbeddedObjectFieldController.EmbeddedObject> objectEditor;

    public EmbeddedObjectTableCell(IObjectOpener<E, EmbeddedObjectFieldController.EmbeddedObject> objectOpener,
                                   Function<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, List<EmbeddedObjectFieldController.EmbeddedObject>> objectCreator,
                                   BiFunction<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, EmbeddedObjectFieldController.EmbeddedObject, EmbeddedObjectFieldController.EmbeddedObject> objectEditor) {
        super(new TitledObjectStringConverter<>(), objectOpener, objectCreator);
        this.objectEditor = objectEditor;
    }


    @Override
    protected @NotNull
    List<MenuItem> createContextMenuItems(EmbeddedObjectFieldController.EmbeddedObject obj) {
        // Copied so the Edit item can be inserted without changing the list the parent returned.
        List<MenuItem> items = new ArrayList<>(super.createContextMenuItems(obj));

        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> {
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            // indexOf matches by equals, so with duplicates the first equal object is the one
            // replaced.
            int index = getItem().indexOf(obj);
            // The commit receives a new list; the row's own list is not modified here.
            ArrayList<EmbeddedObjectFieldController.EmbeddedObject> objects = new ArrayList<>(getItem());
            EmbeddedObjectFieldController.EmbeddedObject result = objectEditor.apply(this, obj);
            if (result != null) {
                // The cell is put into edit mode through the table first, since commitEdit acts
                // only on a cell that is editing.
                getTableView().edit(getIndex(), getTableColumn());
                objects.set(index, result);
                commitEdit(objects);
            }
        });
        items.add(0, editMenuItem);

        return items;
    }
}
