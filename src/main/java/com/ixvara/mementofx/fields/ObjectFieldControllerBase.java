/*
 * Base for fields whose value is a list of URIs that resolve to titled objects. getURIObject is
 * the one lookup the subclass provides, and getObjectURI reverses it when the table saves. View
 * nodes, edit nodes, sorting, group values and table cells are all built from the resolved
 * objects. Each edit node carries its URI as user data, which is how getEditedObjects rebuilds the
 * current list from the edit pane.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public abstract class ObjectFieldControllerBase<T extends ITitledObject> extends FieldControllerURIBase implements IIndexField, ICalcValue, IMultipleValuesFieldType {

    protected abstract T getURIObject(URI uri);


    /**
     * URIs that resolve to null are dropped, so the result can be shorter than the stored URI
     * list.
     */
    public List<T> getObjects(EntryField field){
        return getListURI(field).stream().map(this::getURIObject)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Reads the URI back from each child's user data, as set in createCardEditNode. Nulls are not
     * filtered here, so the list has one element per child node. With no child container it
     * returns an empty list.
     */
    public List<T> getEditedObjects(Node cardEditNode){
        Pane children = findChildContainer(cardEditNode);
        if(children != null) {
            return children.getChildren().stream().map(node -> getURIObject((URI) node.getUserData())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Null when the URI no longer resolves; otherwise the object's title.
     */
    @Override
    protected String getStringValue(URI objectURI){
        T detailObject = getURIObject(objectURI);
        return detailObject != null ? detailObject.getTitle() : null;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI objectURI, Pane fieldView, int position) {
        T object = getURIObject(objectURI);
        return object != null ? createObjectViewNode(field, object, fieldView) : null;
    }

    /**
     * Returns null for an unresolved URI, so no edit node or context menu is created for it.
     */
    @Override
    protected Node createCardEditNode(EntryField field, URI objectURI, Pane fieldEdit, int position) {
        T object = getURIObject(objectURI);
        if(object == null) return null;
        Node objectEditNode = createObjectEditNode(field, object, fieldEdit);
        // getEditedObjects depends on this user data to recover the URI.
        objectEditNode.setUserData(objectURI);
        addContextMenu(fieldEdit, objectEditNode);
        return objectEditNode;
    }

    protected abstract Node createObjectViewNode(EntryField field, T object, Pane fieldView);

    /**
     * Requires createObjectViewNode to return a Region, otherwise the cast fails.
     */
    protected Node createObjectEditNode(EntryField field, T object, Pane fieldView) {
        Region node = (Region) createObjectViewNode(field, object, fieldView);
        node.setMaxWidth(263);
        return node;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Sorting uses collator order on the field's string value rather than on the objects
        // themselves.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    @Override
    public List<String> getStringValues(EntryField entryField) {
        return getObjects(entryField).stream()
                .map(ITitledObject::getTitle).collect(Collectors.toList());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library){
        FieldTableColumn<List<T>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(createTableCellValueFactory(field));
        column.setCellFactory(param -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, createTableColumnSaver()));
        return column;
    }

    //override for saving
    @NotNull
    protected BiConsumer<List<T>, EntryField> createTableColumnSaver() {
        return (ts, inst) -> saveURI(inst, ts.stream().map(this::getObjectURI));
    }

    @NotNull
    protected Callback<TableColumn.CellDataFeatures<Entry, List<T>>, ObservableValue<List<T>>> createTableCellValueFactory(FieldTemplate field) {
        return param -> new SimpleObjectProperty<>(getObjects(param.getValue().getField(field.getUuid())));
    }

    protected abstract URI getObjectURI(T entry);

    protected abstract ObjectsTableCell<Entry, T> createTableCell(FieldTemplate field);

}
