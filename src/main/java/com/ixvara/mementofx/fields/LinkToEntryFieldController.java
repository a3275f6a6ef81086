/*
 * Implements a field type that links an entry to entries in another library, called the slave
 * library, whose UUID is kept as the field template's string content. An entry field stores the
 * linked entry UUIDs as refs, plus optional per-link attribute values held in RelationAttributes.
 * The card editor keeps the links in a ListView with id "list" and keeps the AttributeSource as
 * the user data of the "edit_attributes" button. The trigger, change-event, save and set-value
 * methods later find these nodes again through lookups, so createCardEdit must build the node
 * before any of them is called. Relation type lives in the template's JSON options and caps how
 * many links an entry may hold.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.LinkToEntryFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EntryFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.LinkedEntriesListViewBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.LinkToEntryTableCell;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LinkToEntryFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField,
        IFieldPropertiesEx, IAttributesHostField {

    /**
     * Relation type codes stored in LibraryEntryFieldJsonOptions.relationType. Both one-type codes
     * (1 and 2) limit a field to a single link, and one-to-one also hides entries already linked
     * elsewhere.
     */
    public static int RELATION_TYPE_MANY_TO_MANY = 0;
    public static int RELATION_TYPE_ONE_TO_MANY = 1;
    public static int RELATION_TYPE_ONE_TO_ONE = 2;

    @Override
    public String getTitle() {
        return "field.type.entry";
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // The slave library UUID comes from the template's string content and can be null when no
        // library has been chosen.
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        List<Entry> entries = getEntries(field, slaveLibraryUUID);
        return new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3,
                getSlaveLibraryAccessManager(slaveLibraryUUID),
                new AttributeSource(field, entries, false))
                .defaultContextMenu(true, false)
                .build(entries);
    }

    /**
     * Resolves each stored ref in the slave library and drops UUIDs that no longer resolve. A null
     * refs list gives an empty mutable list, so the result can be shorter than the refs it came
     * from.
     */
    public List<Entry> getEntries(EntryField field, String slaveLibraryUUID) {
        return field.getContent().getRefs() != null ?
                getSlaveEntryUUIDs(field).stream().map(uuid -> ModelUtils.getEntry(slaveLibraryUUID, uuid))
                        .filter(Objects::nonNull).collect(Collectors.toList()) : new ArrayList<>();
    }

    /**
     * Plain membership test on the stored refs. It is false when refs are null and does not check
     * that the linked entry still exists.
     */
    public static boolean isHaveLink(EntryField field, String entryUUID) {
        return  (field.getContent().getRefs() != null && field.getContent().getRefs().contains(entryUUID));
    }

    @Override
    public String getAttributeNameDelimiter() {
        return ":";
    }

    /**
     * Counts stored refs, including any that no longer resolve to an entry. addDefaultAttributes
     * relies on this count to find the index of the link just added.
     */
    public int getRefsCount(EntryField field) {
        return field.getContent().getRefs() != null ? field.getContent().getRefs().size() : 0;
    }

    @Override
    public boolean isVisible(EntryField field) {
        // The field is hidden when no slave library is set, when that library is missing from the
        // database, or when the current access rights deny reading it.
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibraryUUID == null) return false;
        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
        return slam != null && slam.canRead().get();
    }

    private List<MenuItem> createEntryListContextMenuItems(ListView<Entry> listView, EntryField field,
                                                           AttributeSource attributesSource) {
        List<MenuItem> menuItems = new ArrayList<>();
        // Moves the selected entries up one slot as a single block. For example, with five items
        // and indices 2 and 3 selected, the first index is 2, so both are removed and reinserted
        // at 1, and selectRange(1, 3) reselects positions 1 and 2. Selections that are not
        // contiguous are regrouped into one block. The item is disabled when index 0 is selected.
        MenuItem upMenuItem = UIUtils.createMenuItem("edit_library.field.up", null, event -> {
            ObservableList<Entry> items = listView.getItems();
            List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
            List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
            if (selectedIndices.isEmpty()) {
                return;
            }

            List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
            Collections.sort(sortedSelectedIndices);
            int firstSelectionIndex = sortedSelectedIndices.get(0);
            // Index 0 stays at 0, so a selection that starts at the top is only regrouped and not
            // moved.
            int indexToInsertAtAfterRemoval = firstSelectionIndex <= 0?firstSelectionIndex:firstSelectionIndex-1;
            // Removal must come before insertion, because the target index is counted in the list
            // as it is after the selected items are gone.
            items.removeAll(selectedItems);
            items.addAll(indexToInsertAtAfterRemoval, selectedItems);
            listView.getSelectionModel().clearSelection();
            listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval+selectedItems.size());
        }, Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedIndices().contains(0),
                listView.getSelectionModel().getSelectedIndices()), null);

        menuItems.add(upMenuItem);
        // Moves the selection down one slot. For example, with five items and indices 1 and 2
        // selected, szRest is 5 - 1 - 2 = 2, so the block is reinserted at 2 in the three-item
        // list and ends up at positions 2 and 3. The item is disabled when the last index is
        // selected.
        MenuItem downMenuItem = UIUtils.createMenuItem("edit_library.field.down", null, event -> {
            ObservableList<Entry> items = listView.getItems();
            List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
            List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
            if (selectedIndices.isEmpty()) {
                return;
            }

            List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
            Collections.sort(sortedSelectedIndices);
            int firstSelectionIndex = sortedSelectedIndices.get(0);
            // szRest counts the items that can follow the block. When it is zero or less the block
            // already sits at the end, so it stays at the first selected index.
            int szRest = items.size() - firstSelectionIndex - selectedIndices.size();
            int indexToInsertAtAfterRemoval = szRest <= 0 ? firstSelectionIndex : firstSelectionIndex + 1;
            items.removeAll(selectedItems);
            items.addAll(indexToInsertAtAfterRemoval, selectedItems);
            listView.getSelectionModel().clearSelection();
            listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval+selectedItems.size());
        }, Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedIndices().contains(listView.getItems().size()-1),
                listView.getSelectionModel().getSelectedIndices()), null);
        menuItems.add(downMenuItem);

        // The attributes editor is offered only when the template defines attribute fields, and it
        // is disabled unless exactly one entry is selected.
        if (attributesSource.isHaveAttributes()) {
            MenuItem editAttributesMenuItem = UIUtils.createMenuItem("edit_attributes", null, event -> {
                openEditAttributesDialog(field, attributesSource, listView);
            }, Bindings.size(listView.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null);
            menuItems.add(editAttributesMenuItem);
        }

        return menuItems;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
        List<Entry> entries = getEntries(field, slaveLibraryUUID);
        // The editable AttributeSource is shared by the list cells, the context menu, the select
        // and create actions, and later by saveCardEdit through the button's user data.
        AttributeSource attributesSource = new AttributeSource(field, entries, true);
        ListView<Entry> entryListView = new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, slam, attributesSource)
                .defaultContextMenu(true, true, l -> createEntryListContextMenuItems(l, field, attributesSource))
                .dragAndDropAllowed(true)
                .build(entries);
        // The "list" id is how trigger, saveCardEdit, setCardEditValue, bindEditValidator and the
        // other node-based methods find this ListView again.
        entryListView.setId("list");
        // An empty list is hidden and takes no layout space, so only the buttons show.
        entryListView.visibleProperty().bind(Bindings.size(entryListView.getItems()).isNotEqualTo(0));
        entryListView.managedProperty().bind(entryListView.visibleProperty());

        VBox container = new VBox(5);
        container.getChildren().add(entryListView);
        Button selectButton = new Button(CommonStrings.getString("select"));
        // Opens the entry picker with the one-to-one filter when it applies. Multiple selection is
        // allowed only for many-to-many. A null result leaves the list unchanged, and any chosen
        // entries get default attribute values.
        selectButton.setOnAction(event -> {
            List<Entry> selectedEntries = MementoApp.app.openSelectEntry(
                    getSlaveLibraryUUID(field.getTemplate()),
                    ((Node) event.getSource()).getScene().getWindow(),
                    createSelectionFilter(field.getTemplate()), !isRelationTypeOne(field.getTemplate()));
            if (selectedEntries != null) {
                entryListView.getItems().addAll(selectedEntries);
                if (attributesSource.isHaveAttributes()) {
                    attributesSource.addDefaultAttributes(selectedEntries);
                }
            }
        });
        selectButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        Button createButton =  new Button(CommonStrings.getString("create"));
        createButton.setOnAction(event -> createEntry(field, entryListView, attributesSource));
        // The create button needs the right to create entries in the slave library. The same check
        // is repeated in the binding below, which replaces this initial state when attributes
        // exist.
        createButton.setVisible(slam != null && slam.canCreate().get());
        createButton.setManaged(createButton.isVisible());
        createButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);

        HBox buttons = new HBox(5, createButton, selectButton);
        container.getChildren().add(buttons);
        Button editAttrButton;
        // With attributes, only the create and select buttons hide once the link limit is reached,
        // so "edit attributes" stays reachable. Without attributes, the whole button row hides
        // instead.
        if (attributesSource.isHaveAttributes()) {
            editAttrButton = new Button(CommonStrings.getString("edit_attributes"));
            editAttrButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
            editAttrButton.setId("edit_attributes");
            editAttrButton.setOnAction(event ->  openEditAttributesDialog(field, attributesSource, entryListView));
            // Storing the AttributeSource here is what lets getAttributesSource read it back from
            // the node. Without attributes no button exists and lookups return null.
            editAttrButton.setUserData(attributesSource);
            buttons.getChildren().add(editAttrButton);
            createButton.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView)
                    .and(Bindings.createBooleanBinding(() -> slam != null && slam.canCreate().get())));
            createButton.managedProperty().bind(createButton.visibleProperty());
            selectButton.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
            selectButton.managedProperty().bind(selectButton.visibleProperty());
        } else {
            editAttrButton = null;
            buttons.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
            buttons.managedProperty().bind(buttons.visibleProperty());
        }

        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(field.getTemplate());
        // The helper is stored in the list's property map so the instance trigger method can fetch
        // it by key from the node.
        entryListView.getProperties().put("relation_trigger_helper", relationTriggersHelper);

        // Reports each added or removed linked entry to the trigger helper. Removals also pass the
        // attribute source. A change that is both an addition and a removal, such as a set,
        // reaches only the add branch.
        entryListView.getItems().addListener(new ListChangeListener<Object>() {
            @Override
            public void onChanged(Change<?> change) {
                while (change.next()) {
                    if (change.wasAdded()) {
                        relationTriggersHelper.add((Collection<? extends Entry>)change.getAddedSubList());
                    } else if (change.wasRemoved()) {
                        relationTriggersHelper.deleted((Collection<? extends Entry>)change.getRemoved(), attributesSource);
                    }
                }
            }
        });

        // The change argument is never read, which is why the listener can be run once with null
        // to set the initial button state. Select is disabled when more than one entry is
        // selected, and edit attributes is also disabled when nothing is selected.
        ListChangeListener<Integer> listChangeListener = change -> {
            boolean disabled = entryListView.getSelectionModel().getSelectedIndices().size() > 1;
            selectButton.setDisable(disabled);
            if (editAttrButton != null) {
                editAttrButton.setDisable(disabled || entryListView.getSelectionModel().getSelectedItem() == null);
            }
        };
        listChangeListener.onChanged(null);
        entryListView.getSelectionModel().getSelectedIndices().addListener(listChangeListener);
        entryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        return container;
    }

    /**
     * True while the list holds fewer entries than the relation type allows. For example, a
     * one-type relation has a maximum of 1, so once one entry is linked, 1 < 1 is false and the
     * add buttons hide.
     */
    public BooleanBinding createVisibleEditButtonBinding(EntryField field, ListView<Entry> entryListView) {
        return Bindings.size(entryListView.getItems()).lessThan(getMaxValuesCount(field.getTemplate()));
    }

    /**
     * Expects a node built by createCardEdit. For a new master entry, every current item is first
     * reported as added, so triggers see all links. The helper is returned so the caller can read
     * whether it was canceled.
     */
    public RelationTriggersHelper trigger(Node node, Entry masterItem, TriggerMoments moment, boolean newEntry) {
        ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
        RelationTriggersHelper relationTriggersHelper = (RelationTriggersHelper)entryListView.getProperties().get("relation_trigger_helper");
        if (newEntry) {
            relationTriggersHelper.add(entryListView.getItems());
        }
        relationTriggersHelper.trigger(masterItem, moment, getAttributesSource(node));
        return relationTriggersHelper;
    }

    /**
     * Fires triggers for every link field that has a node in the layout. Iteration does not stop
     * when one field cancels. The result is false if any field's helper reports a cancel, and true
     * otherwise.
     */
    public static boolean trigger(Entry entry, EntryLayoutBuilder entryLayoutBuilder, TriggerMoments moment, boolean newEntry) {
        AtomicBoolean canceled = new AtomicBoolean(false);
        getLinkToEntryFieldsStream(entry).forEach(f -> {
            Node fieldNode = entryLayoutBuilder.getFieldNode(f);
            if (fieldNode != null) {
                LinkToEntryFieldController controller = (LinkToEntryFieldController)f.getTemplate().getController();
                if (controller.trigger(fieldNode, entry, moment, newEntry).isCanceled()) {
                    canceled.set(true);
                }
            }
        });
        return !canceled.get();
    }

    /**
     * Returns null when the template has no attribute fields, because the edit attributes button
     * is then never created.
     */
    private AttributeSource getAttributesSource(Node node) {
        Node editAttrButton = node.lookup("#edit_attributes");
        return editAttrButton != null ? (AttributeSource) editAttrButton.getUserData() : null;
    }

    /**
     * Edits the attributes of the single selected entry. The dialog result replaces that entry's
     * list in the source's map, and setting the entry back at its own index fires a list change so
     * cells and item listeners pick up the edit.
     */
    private void openEditAttributesDialog(EntryField field, AttributeSource attributesSource, ListView<Entry> entryListView) {
        Entry entry = entryListView.getSelectionModel().getSelectedItem();
        List<EntryField> attrFields = attributesSource.call(entry);
        LinkAttributesDialog attributesDialog = new LinkAttributesDialog(LibraryHelper.getLocalLibrary(field.getTemplate()), attrFields);
        attributesDialog.setTitle(String.format(CommonStrings.getString("edit_attributes_dialog_title"), entry.getTitle()));
        attributesDialog.showAndWait().ifPresent(entryFields -> {
            attributesSource.attributesMap.put(entry, new ArrayList<>(entryFields));
            entryListView.getItems().set(entryListView.getItems().indexOf(entry), entry);
        });
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid only while at least one entry is linked.
        property.bind(Bindings.size(((ListView<Entry>) node.lookup("#list")).getItems()).isNotEqualTo(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((ListView<Entry>) node.lookup("#list")).getItems().addListener((ListChangeListener<Object>) c -> listener.call(field));
    }

    /**
     * Reads the relation type through the template's own controller. Only one-to-one needs a
     * filter; every other type accepts any entry.
     */
    private Predicate<Entry> createSelectionFilter(FieldTemplate template) {
        LinkToEntryFieldController templateController = (LinkToEntryFieldController) template.getController();
        if (templateController.isRelationTypeOneToOne(template)) {
            return new RelationOneToOneFilter(template);
        }
        return e -> true;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new LinkToEntryFieldParser();
    }


    /**
     * Hides slave entries that any normal-status entry in the master library already links through
     * this same field number. The set of refs is built on the first test and reused afterwards, so
     * links made after that first call are not seen by this instance.
     */
    private static class RelationOneToOneFilter implements Predicate<Entry> {
        private Set<String> refs;
        private FieldTemplate masterTemplate;

        public RelationOneToOneFilter(FieldTemplate masterTemplate) {
            this.masterTemplate = masterTemplate;
        }

        @Override
        public boolean test(Entry entry) {
            if (refs == null) {
                refs = Database.DB.entries(masterTemplate.getLibUUID()).values().stream()
                        .filter(e -> e.getStatus() == EntryModel3.STATUS_NORMAL)
                        .map(e -> e.getFieldByNumber(masterTemplate.getNumber()))
                        .filter(Objects::nonNull)
                        .map(fm -> EntryField.create(masterTemplate, fm))
                        .filter(f -> f.getContent().getRefs() != null)
                        .flatMap(f -> f.getContent().getRefs().stream()).collect(Collectors.toSet());
            }
            return !refs.contains(entry.getUUID());
        }
    }

    /**
     * Returns null when the slave library is missing, and builds a new manager on each call.
     * Callers check for null before reading permissions.
     */
    private LibraryAccessManager getSlaveLibraryAccessManager(String slaveLibraryUUID) {
        LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
        return slaveLibrary != null ?
                new LibraryAccessManager(slaveLibrary, FXCollections.observableArrayList()) : null;
    }

    /**
     * Shows an error and stops if the slave library is gone. Otherwise it opens a modal editor for
     * a new empty entry, and links the entry only if it exists in the slave library's entries
     * after the editor closes, so closing without saving adds nothing.
     */
    public void createEntry(EntryField field, ListView<Entry> entryListView, AttributeSource attributesSource) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
        if (slaveLibrary == null) {
            new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE)
                    .showAndWait();
            return;
        }
        Entry entry = Entry.createEmpty(ModelUtils.getFields(slaveLibraryUUID), slaveLibraryUUID);
        Stage editStage = MementoApp.app.createEditEntryStage(slaveLibrary, entry);
        editStage.initOwner(entryListView.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        editStage.showAndWait();
        if (Database.DB.entries(slaveLibraryUUID).containsKey(entry.getUUID())) {
            entryListView.getItems().add(entry);
            if (attributesSource.isHaveAttributes()) {
                attributesSource.addDefaultAttributes(entry);
            }
        }
    }

    public void onChangeEntry(Node node, ChangeEntryEvent e) {
        // Accepts either the ListView itself or the container built by createCardEdit.
        ListView<Entry> listView = (ListView<Entry>) (node instanceof ListView ? node : node.lookup("#list"));
        e.applyToListView(listView);
    }

    /**
     * Writes the list order back as the refs. It assigns a random UUID as the string content only
     * when that content is empty, so an existing value is kept.
     */
    @Override
    public void saveCardEdit(Node node, EntryField field) {
        ObservableList<Entry> entries = ((ListView<Entry>) node.lookup("#list")).getItems();
        field.getContent().setRefs(entries.stream().map(Entry::getUUID).collect(Collectors.toList()));
        if (StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
        AttributeSource attrSource = getAttributesSource(node);
        // Attributes are rebuilt from the final list order, so reordering in the editor moves each
        // entry's attribute values with it.
        if (attrSource != null) {
            setAttributes(field.getContent(), attrSource.createAttributes(entries));
        }
    }

    /**
     * Appends one ref and gives it default attribute values. Used by the table column's edit
     * handler.
     */
    public void addEntry(EntryField field, String entryUUID) {
        field.getContent().addRef(entryUUID);
        if (StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
        addDefaultAttributes(field);
    }

    /**
     * Relies on the new ref being the last one, so its attribute index is getRefsCount minus one.
     * For example, after the third ref is added the defaults are stored under index 2. Existing
     * attributes are kept and only missing ones are created.
     */
    private void addDefaultAttributes(EntryField field) {
        List<FieldTemplate> attrTemplates = getAttributeTemplates(field.getTemplate());
        if (attrTemplates.size() > 0) {
            RelationAttributes attributes =  (RelationAttributes) getAttributes(field.getContent());
            if (attributes == null) {
                attributes = new RelationAttributes();
            }
            int index = getRefsCount(field)-1;
            for(FieldTemplate t : attrTemplates) {
                attributes.put(index, t.getUuid(), t.getController().createDefaultEmptyContent(t));
            }
            setAttributes(field.getContent(), attributes);
        }
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public String getCode() {
        return "ft_lib_entry";
    }

    /**
     * Joins the titles of linked entries that exist with ", ". It returns an empty string when
     * there are no refs or no slave library, and unresolved UUIDs are skipped silently.
     */
    @Override
    public String getStringValue(EntryField field) {
        if (field.getContent().getRefs() == null) return "";

        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibraryUUID == null) return "";

        // Titles come from the model cache's entry map for the slave library rather than from
        // ModelUtils.getEntry, as getEntries uses.
        Map<String, Entry> slaveEntries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibraryUUID);

        return getSlaveEntryUUIDs(field).stream()
                .filter(Objects::nonNull)
                .map(slaveEntries::get)
                .filter(Objects::nonNull)
                .map(Entry::getTitle).collect(Collectors.joining(", "));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getRefs() == null || field.getContent().getRefs().isEmpty();
    }

    /**
     * Sorts by the joined titles with a collator, so two fields linking to the same entries in a
     * different order can compare as unequal.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    /**
     * The template's string content doubles as the slave library UUID. A null library clears it.
     */
    public static String  getSlaveLibraryUUID(FieldTemplate template) {
        return template.getContent().getStringContent();
    }

    public void setSlaveLibraryUUID(FieldTemplate template, LocalLibrary library) {
        template.getContent().setStringContent(library != null ? library.getUuid() : null);
    }

    public List<String> getSlaveEntryUUIDs(EntryField field) {
        return field.getContent().getRefs();
    }

    @Override
    public IFieldFilter getFilter() {
        return new EntryFieldFilter();
    }

    /**
     * Wraps each linked entry for scripts. Inside a trigger scope, the scope is cast to the master
     * JSEntry and the attributes are writable: a change rebuilds all attributes from the entry
     * list and calls saveIfPersist on the master. In any other scope, read-only wrappers are
     * returned.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
        AttributeSource attributeSource = new AttributeSource(field, entries, true);
        return  new ScriptableList(scope, entries.stream().map(e -> {
            if (ScriptableObject.getTopLevelScope(scope) instanceof TriggerScriptScope) {
                JSEntry masterEntry = (JSEntry) scope;
                JSEntry jse = new JSEntry();
                jse.init(e);
                if (attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, (f, s) -> {
                        field.getTemplate().getController().setAttributes(
                                field.getContent(), ((AttributeSource)s).createAttributes(entries));
                        masterEntry.saveIfPersist(field);
                    }));
                }
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return jse;

            } else {
                JavaScriptFieldEvaluator.JSEntryReadOnly jse = new JavaScriptFieldEvaluator.JSEntryReadOnly();
                if (attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
                }
                jse.option(e);
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return  jse;
            }
        }).collect(Collectors.toList()));
    }

    @Override
    public List<FieldTemplate> getAttributeTemplates(FieldTemplate template) {
        return getAttributeTemplates(template, getLibraryEntryJsonOptions(template));
    }

    /**
     * Offers the slave library, chosen among enabled libraries, and the relation type, whose label
     * key is "relation_type." plus the code, for example "relation_type.2". Each choice is saved
     * straight to the template. The required, unique and read-only flags follow.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        String slaveLibUUID = getSlaveLibraryUUID(template);
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem<>(
                        "library",
                        LocalLibrary.class,
                        slaveLibUUID != null ? Database.DB.libraries().get(slaveLibUUID) : null,
                        o -> setSlaveLibraryUUID(template, o),
                        FXCollections.observableArrayList(Database.DB.listEnabledLibraries()),
                        new TitledObjectStringConverter<>()
                ))
                .add(new SingleChoiceFieldPropertyItem<>(
                        "relation_type",
                        int.class,
                        getRelationType(template),
                        t -> saveJsonOptions(template, getLibraryEntryJsonOptions(template).setRelationType(t)),
                        FXCollections.observableArrayList(RELATION_TYPE_MANY_TO_MANY, RELATION_TYPE_ONE_TO_MANY, RELATION_TYPE_ONE_TO_ONE),
                        TextUtils.creteStringConverter(s -> CommonStrings.getString("relation_type." + s))
                ))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .build();
    }

    /**
     * Adds the relation type to the attribute host options. A new instance starts at 0, which is
     * RELATION_TYPE_MANY_TO_MANY.
     */
    public static class LibraryEntryFieldJsonOptions extends AttributesHostFieldJsonOptions {
        public int relationType;
        public LibraryEntryFieldJsonOptions setRelationType(int relationType) {
            this.relationType = relationType;
            return this;
        }
    }

    private LibraryEntryFieldJsonOptions getLibraryEntryJsonOptions(FieldTemplate template) {
        return (LibraryEntryFieldJsonOptions) getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return LibraryEntryFieldJsonOptions.class;
    }

    public int getRelationType(FieldTemplate template) {
        return getLibraryEntryJsonOptions(template).relationType;
    }

    public boolean isRelationTypeOne(FieldTemplate template) {
        int relationType = getRelationType(template);
        return relationType == RELATION_TYPE_ONE_TO_MANY || relationType == RELATION_TYPE_ONE_TO_ONE;
    }

    public boolean isRelationTypeOneToOne(FieldTemplate template) {
        return getRelationType(template) == RELATION_TYPE_ONE_TO_ONE;
    }

    /**
     * Integer.MAX_VALUE stands for no practical limit, so the size check in
     * createVisibleEditButtonBinding never hides the add buttons for many-to-many.
     */
    protected int getMaxValuesCount(FieldTemplate template) {
        return isRelationTypeOne(template) ? 1 : Integer.MAX_VALUE;
    }

    /**
     * Passes the event only to link fields that have a node in the current layout.
     */
    public static void processOnChangeEntryEvent(ChangeEntryEvent event, Entry entry, EntryLayoutBuilder entryLayoutBuilder) {
        getLinkToEntryFieldsStream(entry).filter(f -> entryLayoutBuilder.getFieldNode(f) != null)
            .forEach(f -> ((LinkToEntryFieldController) f.getTemplate().getController())
            .onChangeEntry(entryLayoutBuilder.getFieldNode(f), event));
    }

    private static Stream<EntryField> getLinkToEntryFieldsStream(Entry entry) {
        return entry.getFields().stream()
                .filter(f -> f.getTemplate().getController() instanceof LinkToEntryFieldController);
    }

    @Override
    protected Class<?> getAttributesClass() {
        return RelationAttributes.class;
    }

    /**
     * Maps keys of the form link index, underscore, attribute template UUID to the attribute's
     * content as JSON. Because the key is positional, attributes stay tied to a slot and not to a
     * linked entry, so callers rebuild the map when links are reordered or removed.
     */
    public static class RelationAttributes implements Serializable {
        private HashMap<String, String> attrContent = new HashMap<>();
        public void put(int index, String attrUUID, FieldContent content) {
            attrContent.put(index + "_" + attrUUID, ModelUtils.gson.toJson(content));
        }

        /**
         * A key with no stored value returns the given default content.
         */
        public FieldContent getAttributeContent(int index, FieldTemplate attrTemplate, FieldContent defaultContent) {
            try {
                String key = index + "_" + attrTemplate.getUuid();
                return attrContent.containsKey(key) ? ModelUtils.gson.fromJson(attrContent.get(key), FieldContent.class) : defaultContent;
            } catch (JSONException e) {
                return defaultContent;
            }
        }

        public boolean  isEmpty() {
            return attrContent.isEmpty();
        }
    }

    /**
     * An attribute field template parsed from JSON and tied to its host link field. The host
     * template is transient, so Gson does not serialize it back out.
     */
    public static class FieldAttributeTemplate extends FieldTemplate {
        private String delimiter;
        private transient FieldTemplate template;

        /**
         * Restores the controller from the parsed type code and inherits the host's library UUID.
         * Both are set before the template is used.
         */
        public static FieldAttributeTemplate create(FieldTemplate template, String jsonAttr, String delimiter) {
            FieldAttributeTemplate attributeTemplate = ModelUtils.gson.fromJson(jsonAttr, FieldAttributeTemplate.class);
            attributeTemplate.setController(FieldControllerBase.getController(attributeTemplate.getTypeCode()));
            attributeTemplate.setLibUUID(template.getLibUUID());
            attributeTemplate.template = template;
            attributeTemplate.delimiter = delimiter;
            return attributeTemplate;
        }

        @Override
        public String getFullTitle() {
            // For example, a host titled "Author" with the delimiter ":" and an attribute titled
            // "Role" gives "Author:Role".
            return template.getTitle() + delimiter + getTitle();
        }

        public FieldTemplate getTemplate() {
            return template;
        }
    }

    /**
     * Picks, for each linked entry, the attribute field matching the given template. Entries
     * without that attribute are dropped, so positions in the result need not match positions in
     * the entry list.
     */
    public List<EntryField> getAttributeFields(EntryField field, FieldTemplate attr) {
        List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
        AttributeSource attrSource = new AttributeSource(field, entries, true);
        return entries.stream()
                .map(e -> attrSource.call(e).stream()
                        .filter(a -> Objects.equals(a.getTemplate().getUuid(), attr.getUuid()))
                        .findFirst().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public String getPropertiesExTitle() {
        return "attributes";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        // The options are read again inside the callback, so the attributes are saved onto the
        // template's current options.
        return createAttributesSetupNode(template, (AttributesHostFieldJsonOptions) getJsonOptions(template), attributes -> {
            AttributesHostFieldJsonOptions jsonOptions = (AttributesHostFieldJsonOptions)getJsonOptions(template);
            saveAttributeTemplates(jsonOptions, attributes);
            saveJsonOptions(template, jsonOptions);
        });
    }

    @Override
    public boolean isExpandedExNode() {
        return false;
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Exports the raw ref UUIDs joined by a comma with no space, the same form
        // setCardEditValue splits.
        return (field, options) -> getSlaveEntryUUIDs(field) == null ? "" :
                getSlaveEntryUUIDs(field).stream().collect(Collectors.joining(","));
    }

    /**
     * Always clears the list first, so a non-string value leaves no links. A string is split on
     * commas, UUIDs that are not in the slave library are dropped, and found entries are added in
     * order and given default attributes.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ListView<Entry> entriesListView = (ListView<Entry>) node.lookup("#list");
        entriesListView.getItems().clear();
        if (value instanceof String) {
            String slaveLibUUID = getSlaveLibraryUUID(field.getTemplate());
            List<Entry> entries = Arrays.stream(value.toString().split(","))
                    .map(uuid -> ModelUtils.getEntry(slaveLibUUID, uuid))
                    .filter(Objects::nonNull)
                    .peek(e -> entriesListView.getItems().add(e))
                    .collect(Collectors.toList());
            AttributeSource attrSource = getAttributesSource(node);
            if (attrSource != null) {
                attrSource.addDefaultAttributes(entries);
            }
        }
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        String slaveLibUUID = getSlaveLibraryUUID(field);
        FieldTableColumn<List<Entry>> column = new FieldTableColumn<>(field);
        // Each cell resolves its row's field refs on demand, so entries missing from the slave
        // library do not appear.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(
                getEntries(param.getValue().getField(field.getUuid()), slaveLibUUID)));
        column.setCellFactory(param -> new LinkToEntryTableCell<>(TextUtils.creteStringConverter(Entry::getTitle),
            (entry, linkedEntry, anchor) -> MementoApp.app.openViewEntry(Database.DB.libraries().get(slaveLibUUID), linkedEntry),
            cell -> MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field), cell.getScene().getWindow(),
                    createSelectionFilter(field))));
        // An edit commit replaces all refs. Each chosen entry is re-added through addEntry, which
        // appends default attributes at that entry's new index.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (entries, inst) -> {
            inst.getContent().clearRef();
            entries.forEach(entry -> addEntry(inst, entry.getUUID()));
        }));
        return column;
    }
}
