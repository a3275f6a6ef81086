/*
 * Stores a record field whose value is a list of embedded objects, each a small set of entry
 * fields built from attribute templates kept in the field's JSON options. The field's string
 * content holds one content URI per object, separated by newlines, and the URI carries only the
 * object's escaped name. Property values are stored beside it as attributes, and
 * getObjectsWithProperties joins them back through AttributeSource. Card editing gives each object
 * its own EntryLayoutBuilder, and saveCardEdit reads those builders back into new objects.
 * saveObjects then writes the URIs and the attributes together, while table cells, scripts,
 * export, search and template changes all read through getObjectsWithProperties.
 */
package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.EmbeddedFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.IEntryFieldsHost;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.EmbeddedObjectCellView;
import com.ixvara.mementofx.ui.EmbeddedObjectEditView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.EmbeddedObjectTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.collections4.ListUtils;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Field controller for embedded objects: it reuses the object-list UI of the base class and adds
 * attribute storage, import, and the extra properties page.
 */
public class EmbeddedObjectFieldController extends ObjectFieldControllerBase<EmbeddedObjectFieldController.EmbeddedObject>
        implements IAttributesHostField, IImportedField, IFieldPropertiesEx {

    /**
     * One AttributeSource is shared by the whole list, and setContent appends each object's
     * property fields from it and recomputes the object's name.
     */
    private void setObjectProperties(EntryField field, List<EmbeddedObject> objects, boolean editable){
        AttributeSource attr = new AttributeSource(field, objects, editable);
        objects.forEach(o -> o.setContent(attr));
    }

    /**
     * Most readers in this class call this instead of getObjects, so the objects come back with
     * their property fields attached; the editable flag is always true here.
     */
    public List<EmbeddedObject> getObjectsWithProperties(EntryField field){
        List<EmbeddedObject> objects = getObjects(field);
        setObjectProperties(field, objects, true);
        return objects;
    }

    @Override
    public String getAttributeNameDelimiter() {
        return ".";
    }

    @Override
    protected Class<?> getAttributesClass() {
        // Attribute values use the same attributes class as LinkToEntryFieldController.
        return LinkToEntryFieldController.RelationAttributes.class;
    }

    /**
     * Дополнить дополнительные структурные параметры привязки
     */
    @Override
    public List<FieldTemplate> getAttributeTemplates(FieldTemplate template){
        // The attribute templates come from this field's own JSON options, which are read as
        // EmbeddedObjectFieldJsonOptions.
        return getAttributeTemplates(template, getEmbeddedObjectJsonOptions(template));
    }

    @Override
    public String getCode() {
        return "ft_embedded_object";
    }

    @Override
    public String getTitle() {
        return "field.type.embedded";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field){
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        // The button adds a blank object to the edit container rather than opening a dialog.
        Button newPaintButton = new Button(CommonStrings.getString("create"));
        newPaintButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        newPaintButton.setOnAction((event) -> onAddNewObject(field, parent));
        return newPaintButton;
    }

    private void onAddNewObject(EntryField field, Pane parent){
        // The new object gets default empty content for every attribute template, and its name is
        // computed from those defaults.
        EmbeddedObject embeddedObject = new EmbeddedObject(getAttributeTemplates(field.getTemplate()));
        Pane childPane = findChildContainer(parent);
        Node newNode = createObjectEditNode(field, embeddedObject, childPane);
        // The node's user data holds the object's URI, which is the same form that saveObjects
        // writes into the field content.
        newNode.setUserData(embeddedObject.toURI());
        childPane.getChildren().add(newNode);
    }

    @Override
    protected EmbeddedObject getURIObject(URI uri) {
        return EmbeddedObject.fromUri(uri);
    }

    @Override
    protected Node createObjectEditNode(EntryField field, EmbeddedObject object, Pane parent) {
        // Each call makes a temporary Entry with a random UUID, so the layout builder can render
        // the object's properties as if they were an entry's fields. Auto-calculation is off, and
        // labels are 50 wide.
        com.ixvara.mementofx.db.models.Entry entry = object.toEntry();
        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(createPages(entry),
                Database.DB.libraries().get(field.getLibUUID()), new EntryLayoutBuilder.EditEntryFieldBuilder(), "")
                .setEnableAutoCalc(false)
                .setTitleLabelWidth(50);
        // The builder is attached to the edit view, so saveCardEdit and
        // setEmbeddedNodeFieldsChangeListener can get it back from the node later.
        return new EmbeddedObjectEditView(object, parent, entryLayoutBuilder.build(entry)).setPropertiesLayoutBuilder(entryLayoutBuilder).getListCell();
    }

    @Override
    protected Node createObjectViewNode(EntryField field, EmbeddedObject obj, Pane parent) {
        // In view mode a click on an object cell opens a read-only popover instead of an editor.
        HBox node = new EmbeddedObjectCellView(obj).getListCell();
        node.setOnMouseClicked((mouseEvent) -> {
            showObjectPopOver(field, node, obj);
        });
        return node;
    }

    private void showObjectPopOver(EntryField field, Node node, EmbeddedObject object) {
        com.ixvara.mementofx.db.models.Entry entry = object.toEntry();
        // The view variant of the builder with the "view_embedded_object_layout_type" key, so the
        // popover follows that layout setting and not the edit layout.
        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(createPages(entry),
                Database.DB.libraries().get(field.getLibUUID()), new EntryLayoutBuilder.ViewEntryFieldBuilder(), "view_embedded_object_layout_type");
        Pane layout = entryLayoutBuilder.build(entry);
        layout.setPadding(new Insets(10));
        PopOver popOver = new PopOver(layout);
        popOver.setTitle(object.getTitle());
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.show(node);
    }

    @NotNull
    private EntryPages createPages(com.ixvara.mementofx.db.models.Entry entry) {
        // Builds a single default page that lists every field number of the temporary entry in
        // property order, so all attributes appear on one page.
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(
                entry.getFields().stream().map(EntryField::getNumber).collect(Collectors.toList())));
        return pages;
    }

    @Override
    protected Pane createCardViewPane(EntryField field) {
        // Objects wrap horizontally with 5-pixel gaps in both directions.
        return new FlowPane(Orientation.HORIZONTAL, 5, 5);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        Pane pane = createCardViewPane(field);
        pane.getChildren().addAll(objects.stream()
                .map((o) -> createObjectViewNode(field, o, parent))
                .toArray(Node[]::new));
        return pane;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        Pane childPane = createCardEditChildContainer(field);
        // Edit nodes are created against the child container and not against parent, so
        // saveCardEdit can find them again under findChildContainer.
        return createCardEdit(field, childPane, objects.stream().map(o -> createObjectEditNode(field, o, childPane)).collect(Collectors.toList()));
    }

    @Override
    protected URI getObjectURI(EmbeddedObject obj) {
        return obj.toURI();
    }

    private List<EmbeddedObject> openEditObjectDialog(com.ixvara.mementofx.db.models.LocalLibrary library, FieldTemplate template, EmbeddedObject object) {
        // The dialog edits the object's own property list. If it is cancelled, showAndWait is
        // empty and the method returns an empty list; if it is confirmed, the list holds one new
        // object built from the returned fields, with its name recomputed.
        LinkAttributesDialog attributesDialog = new LinkAttributesDialog(library, object.getProperties());
        attributesDialog.setTitle(template.getTitle());
        Collection<EntryField> attr = (Collection) attributesDialog.showAndWait().orElse(null);
        return ListUtils.emptyIfNull(attr != null ? Collections.singletonList(new EmbeddedObject(attr)) : null);
    }

    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, EmbeddedObject> createTableCell(FieldTemplate field) {
        // Three callbacks: a click shows the popover at the anchor, adding opens the dialog on an
        // object with default content, and editing returns the edited object or null when the
        // dialog is cancelled.
        return new EmbeddedObjectTableCell<>(
                (entry, object, anchor)->showObjectPopOver(entry.getField(field.getUuid()), anchor, object),
                (cell)->openEditObjectDialog(LibraryHelper.getLocalLibrary(field), field, new EmbeddedObject(getAttributeTemplates(field))),
                (cell, obj) -> openEditObjectDialog(LibraryHelper.getLocalLibrary(field), field, obj).stream().findFirst().orElse(null));
    }

    @Override
    protected BiConsumer<List<EmbeddedObject>, EntryField> createTableColumnSaver() {
        // The table passes (objects, field) while saveObjects takes (field, objects), so the
        // lambda swaps them.
        return (ts, inst) -> saveObjects(inst, ts);
    }

    @Override
    protected Callback<TableColumn.CellDataFeatures<com.ixvara.mementofx.db.models.Entry, List<EmbeddedObject>>, ObservableValue<List<EmbeddedObject>>> createTableCellValueFactory(FieldTemplate field) {
        // Each cell value is a new property that wraps objects rebuilt with their attributes on
        // every call.
        return (param) -> new SimpleObjectProperty<>(getObjectsWithProperties(param.getValue().getField(field.getUuid())));
    }

    /**
     * Внедренный объект поля
     */
    public static class  EmbeddedObject implements ITitledObject, AttributeSource.IAttributesHostObject, IEntryFieldsHost {
        /**
         * URI authority shared by toURI; fromUri reads only the path, so the authority is never
         * checked.
         */
        private static final String AUTHORITY = "com.ixvara.droidbase.embedded";
        /**
         * Display title, either computed by setName from the name-usage fields or taken straight
         * from a URI path.
         */
        private String name;
        /**
         * Mutable and exposed directly by getProperties, so changes a caller makes through that
         * list change this object.
         */
        private final List<EntryField> properties= new ArrayList<>();

        /**
         * Name-only constructor used by fromUri; the object has no properties until setContent is
         * called.
         */
        public EmbeddedObject(String name){
            this.name = name;
        }

        /**
         * Создать объект внедрения из набора свойств
         */
        public EmbeddedObject(Collection<EntryField> properties){
            this.properties.addAll(properties);
            setName();
        }

        /**
         * Создать объект внедрения, со свойствами по умолчанию
         */
        public EmbeddedObject(List<FieldTemplate> templates){
            // Each template becomes a field that holds its controller's default empty content, in
            // template order.
            for(FieldTemplate t : templates){
                properties.add(new EntryField(t, t.getController().createDefaultEmptyContent(t)));
            }
            setName();
        }

        private void setName(){
            // Joins the string values of all EMBEDDED_OBJECT_NAME fields with spaces: fields
            // "John" and "Smith" give "John Smith", and no such fields give "".
            this.name = properties.stream().filter(i -> i.getTemplate().getUsage() == FieldUsage.EMBEDDED_OBJECT_NAME)
                    .map(EntryField::getStringValue).collect(Collectors.joining(" "));
        }

        /**
         * Keys are template titles, so if two properties share a title the later one overwrites
         * the earlier in the map.
         */
        public Map<String, Object> getJavaScriptObject(Scriptable scope){
            Map<String, Object> object = new HashMap<>();
            for(EntryField i : properties) {
                object.put(i.getTemplate().getTitle(), i.getController().getJavaScriptValue(i, scope));
            }
            return object;
        }

        public JSONObject toExportJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            // Skips properties whose controller has no exporter and properties with empty values.
            // Each remaining value is formatted with its exporter's default options and keyed by
            // template title.
            properties.stream().filter(i-> i.getController().getExporter() != null).filter(i -> !i.isEmptyValue()).forEach(i -> {
                jsonObject.put(i.getTemplate().getTitle(), i.getTemplate().getController().getExporter().format(i,
                        i.getTemplate().getController().getExporter().getDefaultParserOptions()));
            });
            return jsonObject;
        }

        public void importJSON(JSONObject jsonObject) throws JSONException, IFieldParser.FieldParseException {
            // Only properties whose title is present and whose controller is an IImportedField get
            // parsed. A parse exception stops the loop and leaves earlier properties already
            // changed.
            for(EntryField i : properties) {
                if (jsonObject.has(i.getTemplate().getTitle()) && i.getController() instanceof IImportedField) {
                    ((IImportedField) i.getController()).getFieldParser().parse(i, jsonObject.getString(i.getTemplate().getTitle()),
                            ((IImportedField) i.getController()).getFieldParser().getDefaultParserOptions());
                }
            }
            // The name is recomputed because the imported values may include name-usage fields.
            setName();
        }

        public void importJavaScript(NativeObject jsObject) throws IFieldParser.FieldParseException{
            for(EntryField i : properties) {
                // Same matching rules as importJSON, but each value is handed to parseJavaScript
                // as the raw script value.
                if (jsObject.containsKey(i.getTemplate().getTitle()) && i.getController() instanceof IImportedField) {
                    ((IImportedField) i.getController()).getFieldParser().parseJavaScript(i, jsObject.get(i.getTemplate().getTitle()));
                }
            }
            setName();
        }

        public List<EntryField> getProperties() {
            return properties;
        }

        public Optional<EntryField> getPropertyById(String templateId){
            // Matches on template UUID and returns the first hit, or empty when no property uses
            // that template.
            return properties.stream().filter(p -> p.getTemplate().getUuid().equals(templateId)).findFirst();
        }

        @Override
        public String getTitle() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
        /**
         * Built the same way as the name, but from EMBEDDED_OBJECT_HINT fields.
         */
        public String getDescription(){
            return properties.stream().filter(i -> i.getTemplate().getUsage() == FieldUsage.EMBEDDED_OBJECT_HINT)
                    .map(EntryField::getStringValue).collect(Collectors.joining(" "));
        }

        public Optional<FieldContent> getContent(String templateId){
            return properties.stream().filter(p -> p.getTemplate().getUuid().equals(templateId)).map(EntryField::getContent).findFirst();
        }

        public String getSearchIndex(){
            // Only properties whose controller is an IIndexField contribute, and their values are
            // joined with ", ".
            return properties.stream().filter(p-> p.getController() instanceof IIndexField)
                    .map(p-> ((IIndexField)p.getController()).getIndexValue(p)).collect(Collectors.joining(", "));
        }

        /**
         * Adds the attribute fields to the current list rather than replacing it, then recomputes
         * the name from the result.
         */
        public void setContent(AttributeSource attributeSource){
            properties.addAll(attributeSource.call(this));
            setName();
        }

        public URI toURI() {
            return URI.create("content://"+AUTHORITY+"/"+UrlEscapers.urlPathSegmentEscaper().escape(name));
        }

        public static EmbeddedObject fromUri(URI uri) {
            // getPath returns the decoded path, so "/A%20B" becomes "/A B", and substring(1) drops
            // the leading slash to restore "A B".
            return new EmbeddedObject(uri.getPath().substring(1));
        }

        public com.ixvara.mementofx.db.models.Entry toEntry() {
            // A new random UUID on every call, so two calls never give the same entry identity.
            return com.ixvara.mementofx.db.models.Entry.create(properties, UUID.randomUUID().toString());
        }

        public void save(EntryLayoutBuilder propertiesBuilder){
            // Properties that have no node in the builder keep their current content; the name is
            // not recomputed here.
            properties.forEach(f->{
                        Node node = propertiesBuilder.getFieldNode(f);
                        if (node != null) {
                            f.getTemplate().getController().saveCardEdit(node, f);
                        }
                    });
        }

        @Override
        public EntryField getField(int number) {
            // Looks up by template number and returns null when no property has that number.
            return properties.stream().filter(p -> p.getTemplate().getNumber() == number).findFirst().orElse(null);
        }
    }

    /**
     * Параметры поля - объекты в записи
     */
    public static class EmbeddedObjectFieldJsonOptions extends AttributesHostFieldJsonOptions {

    }

    private EmbeddedObjectFieldJsonOptions getEmbeddedObjectJsonOptions(FieldTemplate template) {
        return (EmbeddedObjectFieldJsonOptions) getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return EmbeddedObjectFieldJsonOptions.class;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        //сохранить содержимое под-контроллов
        Pane childContainer = findChildContainer(node);
        // Each child of the container is expected to be an edit view. Its builder is read into a
        // new object built from the current templates, so the order follows the on-screen order.
        List<EmbeddedObject> objects = childContainer.getChildren().stream().map(childNode->{
            EntryLayoutBuilder propertiesBuilder = EmbeddedObjectEditView.getPropertiesLayoutBuilder(childNode);
            EmbeddedObject embeddedObject = new EmbeddedObject(getAttributeTemplates(field.getTemplate()));
            embeddedObject.save(propertiesBuilder);
            // Called explicitly because save changes values without updating the name.
            embeddedObject.setName();
            return embeddedObject;
        }).collect(Collectors.toList());
        saveObjects(field, objects);
    }

    public void saveObjects(EntryField field, List<EmbeddedObject> objects) {
        field.getContent().setStringContent(objects.stream().map(EmbeddedObject::toURI).map(URI::toString).collect(Collectors.joining("\n")));
        AttributeSource attributesSource = new AttributeSource(getAttributeTemplates(field.getTemplate()));
        // Each object maps to a copy of its property list, so later changes to an object do not
        // reach the attributes being written.
        objects.forEach(obj-> attributesSource.attributesMap.put(obj, new ArrayList<>(obj.properties)));
        setAttributes(field.getContent(), attributesSource.createAttributes(objects));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        // Scripts see a list of plain maps keyed by attribute title, one map per object.
        return new ScriptableList(scope, objects.stream().map(o -> o.getJavaScriptObject(scope)).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        // A new parser is returned on every call.
        return new EmbeddedFieldParser();
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener){
        super.setEditFieldChangeListener(node, field, listener);
        // Children present now are hooked at once, and children added later, such as from the
        // create button, are hooked by the list listener. Removals are not reported by this
        // listener.
        ObservableList<Node> children = findChildContainer(node).getChildren();
        children.forEach(childNode -> setEmbeddedNodeFieldsChangeListener(field, listener, childNode));
        children.addListener((ListChangeListener<Object>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for(Object added : change.getAddedSubList()) {
                        setEmbeddedNodeFieldsChangeListener(field, listener, (Node) added);
                    }
                }
            }
        });
    }

    private void setEmbeddedNodeFieldsChangeListener(EntryField field, Callback<EntryField, Void> listener, Node childNode) {
        EntryLayoutBuilder propertiesBuilder = EmbeddedObjectEditView.getPropertiesLayoutBuilder(childNode);
        // Children without a properties builder are skipped.
        if (propertiesBuilder != null) {
            propertiesBuilder.setFieldChangeListener(
                    (Node node1, EntryField entryField) -> listener.call(field));
        }
    }

    @Override
    public IFieldExporter getExporter() {
        // Ignores the options argument and returns a JSON array string with one exported object
        // per embedded object.
        return (field, options) -> new JSONArray(getObjectsWithProperties(field).stream()
                .map(EmbeddedObject::toExportJSON).collect(Collectors.toList())).toString();
    }

    @Override
    public String getIndexValue(EntryField field) {
        // Objects are joined with a space, while values inside one object are joined with ", ".
        return getObjectsWithProperties(field).stream().map(EmbeddedObject::getSearchIndex).collect(Collectors.joining(" "));
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        return createAttributesSetupNode(template, (AttributesHostFieldJsonOptions) getJsonOptions(template),
                (attributes) -> {
                    // The options are reloaded when saving rather than reused from the setup call,
                    // then the templates are stored in them and the options persisted.
                    final AttributesHostFieldJsonOptions jsonOptions = (AttributesHostFieldJsonOptions) getJsonOptions(template);
                    saveAttributeTemplates(jsonOptions, attributes);
                    saveJsonOptions(template, jsonOptions);
                });
    }

    @Override
    public String getPropertiesExTitle() {
        return "attributes";
    }

    @Override
    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        // New fields start with one string attribute that has the name usage, number 1, order 1
        // and a random UUID, so objects get a title from the start.
        AttributesHostFieldJsonOptions jsonOptions = (AttributesHostFieldJsonOptions) super.createDefaultFieldJsonOption();

        // создадим служебные параметры - название
        FieldTemplate nameAttribute = new FieldTemplate(UUID.randomUUID().toString(), CommonStrings.getString("field.usage.title"), new StringFieldController(), null);
        nameAttribute.setUsage(FieldUsage.EMBEDDED_OBJECT_NAME);
        nameAttribute.setNumber(1);
        nameAttribute.setOrder(1);
        jsonOptions.attrJsonTemplates.add(nameAttribute.toJson());

        return jsonOptions;
    }

    @Override
    public IFieldFilter getFilter() {
        return new EmbeddedFieldFilter();
    }

    /**
     * Переопределим, чтобы убрать служебные атрибуты шаблона
     */
    @Override
    public void propertySheetCustomizer(PropertySheet propertySheet, FieldTemplate template) {
        // Removes the attribute items this controller filters out, then puts the role choice
        // first, limited to none, name and hint, with NOT_USAGE shown as "none".
        propertySheet.getItems().removeIf(this::removeAttributesProperties);
        propertySheet.getItems().add(0, new SingleChoiceFieldPropertyItem<>("role", FieldUsage.class, template.getUsage(), template::setUsage,
                FXCollections.observableArrayList(FieldUsage.NOT_USAGE, FieldUsage.EMBEDDED_OBJECT_NAME, FieldUsage.EMBEDDED_OBJECT_HINT),
                new TitledObjectStringConverter<FieldUsage>(){
                    @Override
                    public String toString(FieldUsage object) {
                        return object == FieldUsage.NOT_USAGE ? CommonStrings.getString("none") : super.toString(object);
                    }
                }
        ));
    }

    /**
     * Names are recomputed and saved again because the stored URIs embed each object's name; a
     * missing field is skipped.
     */
    private void calcObjectsNames(com.ixvara.mementofx.db.models.Entry entry, FieldTemplate template){
        EntryField field = entry.getField(template.getUuid());
        if(field!=null){
            List<EmbeddedObject> objects = getObjectsWithProperties(entry.getField(template.getUuid()));
            objects.forEach(EmbeddedObject::setName);
            saveObjects(field, objects);
        }

    }

    @Override
    public void onChangeTemplate(LocalLibrary library, List<FieldTemplate> templates, FieldTemplate template) {
        // Every stored entry of the library is rebuilt with the new template list and has its
        // names recomputed. Each one is persisted, even when it lacks this field.
        Database.DB.entries(library.getUuid()).values().stream()
                .map(e-> com.ixvara.mementofx.db.models.Entry.create(e, templates, library.getUuid()))
                .forEach(e -> {
                    calcObjectsNames(e, template);
                    e.persist();});
    }

}
