/*
 * Provides the JavaFX editor for a library's scripts. It parses the library's stored triggers into
 * a tree with three groups (event triggers, actions, shared scripts) and a permissions node.
 * Selecting a script ties the form controls to that item's TriggerTreeItemValue, whose properties
 * hold the edits until getTriggers rebuilds Trigger objects from the tree. init must run first,
 * because it builds the trees, bindings, argument list and property sheet that every handler
 * relies on. A run builds a script scope with an empty entry, optional arguments and the enabled
 * shared scripts, and executes it on the TriggersManager executor. While it runs, a log handler
 * copies records into the console list on the FX thread.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RatingFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FilterPropertyItem;
import com.ixvara.mementofx.fields.properties.IconPropertyItem;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * Holds the editor state. init dereferences most of the public control fields, so they must be set
 * before it is called.
 */
public class TriggersController extends BorderPane {
    public TreeView triggersTree;
    public TextField triggerName;
    public CheckBox triggerEnabled;
    public BorderPane triggerOptions;
    public CodeArea script;
    public ChoiceBox triggerAction;
    public ChoiceBox triggerMoment;
    public Button runButtonToolbar;
    public Button deleteTriggerButton;
    public ListView consoleList;
    public ListView<String> javaScriptLibraries;
    public TreeView permissionsTree;
    public VBox permissionsOptions;
    public Label triggerActionLabel;
    public VBox argumentsPane;
    public Button deleteJsButton;
    public PropertySheet viewPropertySheet;

    /**
     * Group node for event triggers; getTriggers and onAddTriggerButton read it alongside
     * actionsRoot and commonsRoot.
     */
    private TreeItem triggersRoot;
    private LocalLibrary library;
    /**
     * Console lines shared between the log handler and consoleList; the handler inserts at index
     * 0, so the newest record is shown first.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    /**
     * Tree node compared by identity in init to decide when the permissions pane is visible.
     */
    private TreeItem permissions;
    private CheckBoxTreeItem permissionNetTreeItem;
    private CheckBoxTreeItem permissionFileWriteTreeItem;
    private CheckBoxTreeItem permissionFileReadTreeItem;
    /**
     * Maps each enabled library's uuid to its checkbox, in the order listEnabledLibraries returned
     * them; getCurrentPermissions reads it.
     */
    private Map<String, CheckBoxTreeItem> permissionLibraries = new LinkedHashMap<>();

    private TreeItem actionsRoot;
    private TreeItem commonsRoot;

    /**
     * Injected controller for the embedded argument list pane; optionsArgumentsList configures it.
     */
    @FXML
    private SimpleFieldTemplatesListController argumentsListPaneController;
    /**
     * bindTrigger points this view at the selected action's own arguments list, so edits in the
     * pane change that item directly.
     */
    private ListView<FieldTemplate> argumentsList;

    /**
     * Sheet items whose callbacks write into whichever trigger item is selected when the value
     * changes.
     */
    private IconPropertyItem actionIconProperty;
    private FilterPropertyItem actionFilterProperty;

    /**
     * Wires the whole editor for one library. The trees are built before the bindings below,
     * because those bindings observe triggersTree's selection and compare against the permissions
     * node.
     */
    public void init(LocalLibrary library){
        this.library = library;

        // Triggers come from the JSON stored in the library options; the editor never writes back
        // here, and callers collect the result through getTriggers.
        List<Trigger> triggers = Trigger.fromJson(library.getOptions().mTriggers);

        optionTriggersTree(triggers);
        optionPermissionsTree();
        optionJavaScriptLibrariesList();

        // The trigger form shows only when the selected node carries a TriggerTreeItemValue, so
        // group nodes and the permissions node hide it.
        triggerOptions.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            Object obj = triggersTree.getSelectionModel().selectedItemProperty().get();
            return obj != null && ((TreeItem)obj).getValue() instanceof TriggerTreeItemValue;
        }, triggersTree.getSelectionModel().selectedItemProperty() ));

        // Bindings.equal compares the selected item with the permissions node, so this pane
        // appears only for that node.
        permissionsOptions.visibleProperty().bind(Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), permissions));

        triggerAction.setConverter(new TitledObjectStringConverter());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        // Changing the event replaces the moment choices with that event's moments and selects the
        // first one. bindTrigger therefore selects the stored moment only after it has selected
        // the event.
        triggerAction.getSelectionModel().selectedItemProperty().addListener( (observable, oldValue, newValue) -> {
            TriggerEvents event = (TriggerEvents)newValue;
            triggerMoment.setItems(event != null ? FXCollections.observableArrayList(event.getMoments()) : FXCollections.emptyObservableList() );
            // A null event gives an empty list, which leaves the moment unselected.
            if (triggerMoment.getItems().size() > 0) {
                triggerMoment.getSelectionModel().select(0);
            }
        });

        triggerMoment.setConverter(new TitledObjectStringConverter());

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));

        // The filter skips changes whose inserted and removed content are equal, such as
        // style-only updates, so applying highlighting does not set off another pass.
        script.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                    // The whole text is restyled from offset 0 on every edit, not just the changed
                    // paragraph.
                    script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
                });

        // Delete is enabled only for actual trigger items, never for group nodes or the
        // permissions node.
        deleteTriggerButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem item = (TreeItem)triggersTree.getSelectionModel().getSelectedItem();
            return item == null || !(item.getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));
        // Run follows exactly the same enable rule as delete; handleKeyPressed checks it too
        // before running.
        runButtonToolbar.disableProperty().bind(deleteTriggerButton.disabledProperty());

        consoleList.setItems(logs);

        // Binding managed to visible makes a hidden pane take no layout space, so the form closes
        // up around it.
        argumentsPane.managedProperty().bind(argumentsPane.visibleProperty());
        optionsArgumentsList();

        optionViewPropertySheet();

        triggerMoment.managedProperty().bind(triggerMoment.visibleProperty());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        // The label follows the moment box, so it disappears together with it for shared scripts.
        triggerActionLabel.visibleProperty().bind(triggerMoment.visibleProperty());
        triggerActionLabel.managedProperty().bind( triggerMoment.visibleProperty());
    }

    /*
    Scripts JavaScript libraries options
     */
    private void optionJavaScriptLibrariesList()
    {
        // Cells show only what FilenameUtils.getName returns for each stored path or URL, while
        // the list keeps the full string.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
    }

    /*
    Scripts Permissions options
     */
    private void optionPermissionsTree()
    {
        // Permissions are stored per library, keyed by its uuid.
        TriggersPermissions perm = TriggersManager.INSTANCE.getPermissions(library.getUuid());

        TreeItem root = new TreeItem();
        permissionsTree.setRoot(root);
        permissionsTree.setCellFactory(CheckBoxTreeCell.forTreeView());

        // The libraries root starts checked only when the blanket libraries permission is granted.
        CheckBoxTreeItem<String> librariesRoot = new CheckBoxTreeItem<>(CommonStrings.getString("trigger.permission.libraries"), null, perm.isLibraries());
        root.getChildren().add(librariesRoot);

        Database.DB.listEnabledLibraries().forEach( l -> {
            // A library starts checked if the blanket permission is set or its uuid is listed.
            // These items are not independent, so checking the root checks every library below it.
            CheckBoxTreeItem<String> treeItem = new CheckBoxTreeItem(l.getTitle(), null, (perm.isLibraries() || perm.getLibrariesIds().contains(l.getUuid())));
            permissionLibraries.put(l.getUuid(), treeItem );
            librariesRoot.getChildren().add(treeItem);
        });

        permissionFileReadTreeItem = new CheckBoxTreeItem<>(CommonStrings.getString("trigger.permission.files.read"), null, perm.isFileRead());
        root.getChildren().add(permissionFileReadTreeItem);

        permissionFileWriteTreeItem = new CheckBoxTreeItem<>(CommonStrings.getString("trigger.permission.files.write"), null, perm.isFileWrite());
        root.getChildren().add(permissionFileWriteTreeItem);

        permissionNetTreeItem = new CheckBoxTreeItem<>(CommonStrings.getString("trigger.permission.files.net"), null, perm.isNetwork());
        root.getChildren().add(permissionNetTreeItem);
    }

    /*
    Trigger Tree
    Create tree, add actions, choice listener
     */
    private void optionTriggersTree(List<Trigger> triggers) {

        // An unlabeled root holds the three group nodes and the permissions node as siblings.
        TreeItem root = new TreeItem();
        triggersTree.setRoot(root);

        triggersRoot = new TreeItem<String>(CommonStrings.getString("library.triggers"), new ImageView("/images/toolbar/Folder-16.png"));
        triggersRoot.setExpanded(true);
        root.getChildren().add(triggersRoot);
        // Triggers that are neither actions nor shared scripts go under the event triggers group.
        triggersRoot.getChildren().addAll(triggers.stream().filter( t -> !t.isAction() && !t.isCommon() ).map( this::createTriggerTreeItem ).collect(Collectors.toList()));

        actionsRoot = new TreeItem<String>(CommonStrings.getString("library.actions"), new ImageView("/images/toolbar/Folder-16.png"));
        actionsRoot.setExpanded(true);
        root.getChildren().add(actionsRoot);
        actionsRoot.getChildren().addAll(triggers.stream().filter(Trigger::isAction).map( this::createTriggerTreeItem ).collect(Collectors.toList()));

        commonsRoot = new TreeItem<String>(CommonStrings.getString("scripts.shared"), new ImageView("/images/toolbar/Folder-16.png"));
        commonsRoot.setExpanded(true);
        root.getChildren().add(commonsRoot);
        commonsRoot.getChildren().addAll(triggers.stream().filter(Trigger::isCommon).map( this::createTriggerTreeItem ).collect(Collectors.toList()));

        permissions = new TreeItem<String>(CommonStrings.getString("library.permissions"), new ImageView("/images/toolbar/Approval-16.png"));
        root.getChildren().add(permissions);

        // The old item is unbound before the new one is bound. Otherwise the still-bound controls
        // would copy the new item's values into the previous item while they are being loaded.
        triggersTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            if (oldValue != null) {
                Object oldVal = ((TreeItem) oldValue).getValue();
                if (oldVal instanceof TriggerTreeItemValue) {
                    unbindTrigger((TriggerTreeItemValue) oldVal);
                }
            }

            if (newValue != null) {
                Object val = ((TreeItem) newValue).getValue();
                if (val instanceof TriggerTreeItemValue) {
                    bindTrigger((TriggerTreeItemValue) val);
                }
            }
        });
    }

    /*
    For arguments options
     */
    private FieldControllerBase argumentsTypes[] = new FieldControllerBase[]{
            new StringFieldController(),
            new IntFieldController(),
            new RealFieldController(),
            new MoneyFieldController(),
            new SingleChoiceFieldController(),
            new MultiChoiceFieldController(),
            new RadioFieldController(),
            new CheckboxesFieldController(),
            new BooleanFieldController(),
            new BarcodeFieldController(),
            new DateFieldController(),
            new DateTimeFieldController(),
            new RatingFieldController(),
            new IntListFieldController(),
            new DurationFieldController()
    };

    /*
    Arguments list options
     */
    private void optionsArgumentsList()
    {
        // New argument templates get a fresh UUID, an empty name, the chosen field type and this
        // library's uuid; the third callback does nothing.
        argumentsListPaneController.init(argumentsTypes,
                t -> new FieldTemplate(MyUUIDGenerator.generate(), "" , t  , library.getUuid()),
                (propertySheet, template) -> {});

        // Kept so bindTrigger can swap its items and updateArgumentsOrder can renumber them.
        argumentsList = argumentsListPaneController.getTemplateListView();
    }

    /**
     * Create property sheet for preview icon selection
     */
    private void optionViewPropertySheet() {
        // Supplies editors for the custom icon and filter property items.
        viewPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // The callback stores the picked icon name on the selected item and relies on a trigger
        // item being selected when it fires.
        actionIconProperty = new IconPropertyItem (new String[]{"nova"}, "action_icon", null, s -> {
            getSelectedTriggerItem().actionIcon.set(s);
        }, "nova:video-control-play.png", Pos.CENTER_RIGHT, false);
        viewPropertySheet.getItems().add(actionIconProperty);

        //add/replace filter dialog
        actionFilterProperty = new FilterPropertyItem("action_filter", null,
                ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values()), f -> {
            // A chosen filter replaces the selected item's filter; createTrigger writes it out
            // only for actions.
            getSelectedTriggerItem().filter.set(f);
        });
        viewPropertySheet.getItems().add(actionFilterProperty);
    }

    /*
    Events actions
     */

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the current libraries. Because javaScriptLibraries shows the
        // selected item's own list, setAll updates the view and the item at once.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent( libs ->{
            getSelectedTriggerItem().jsLibraries.setAll(libs);
        });
    }

    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();

        // Only entries beginning with "http" are refreshed, which covers https as well; other
        // entries are skipped.
        javaScriptLibraries.getItems().stream().filter(l -> l.startsWith("http") ).forEach( scriptDownloader::refresh );
    }

    /*
    API
     */
    public List<Trigger> getTriggers() {
        // Rebuilds Trigger objects in tree order: event triggers, then actions, then shared
        // scripts. The permissions node is not a child of any group, so every cast here meets a
        // TriggerTreeItemValue.
        return (List) Stream.concat(Stream.concat(triggersRoot.getChildren().stream(), actionsRoot.getChildren().stream()), commonsRoot.getChildren().stream())
                .map(t -> ((TriggerTreeItemValue) ((TreeItem) t).getValue()).createTrigger()).collect(Collectors.toList());
    }

    /**
     * The graphic's image is bound to the item's icon, so toggling enabled swaps the icon in the
     * tree at once.
     */
    private TreeItem<TriggerTreeItemValue> createTriggerTreeItem(Trigger t)
    {
        TriggerTreeItemValue treeItemValue = new TriggerTreeItemValue(t);
        ImageView graphic = new ImageView();
        graphic.imageProperty().bind(treeItemValue.icon);

        return new TreeItem(treeItemValue, graphic);
    }

    /*
     Bindings
     */
    private void unbindTrigger(TriggerTreeItemValue oldVal) {
        // The bidirectional links are removed and the one-way bindings released, so the item keeps
        // its last values after the form moves on.
        triggerName.textProperty().unbindBidirectional(oldVal.name);
        triggerEnabled.selectedProperty().unbindBidirectional(oldVal.enabled);
        oldVal.script.unbind();
        oldVal.event.unbind();
        oldVal.moment.unbind();
    }

    /**
     * Event choices offered for ordinary triggers. ACTION and COMMON are not listed, so the choice
     * box cannot turn a trigger into an action or shared script.
     */
    private static TriggerEvents[] triggerEvents = new TriggerEvents[]{
        TriggerEvents.CREATE_ENTRY,
        TriggerEvents.MODIFY_ENTRY,
        TriggerEvents.DELETE_ENTRY,
        TriggerEvents.MODIFY_FIELD,
        TriggerEvents.OPEN_ENTRY_CARD,
        TriggerEvents.ADD_FAVORITES,
        TriggerEvents.REMOVE_FAVORITES,
        TriggerEvents.OPEN_LIBRARY,
        TriggerEvents.LINK_ENTRY,
        TriggerEvents.UNLINK_ENTRY
    };

    /**
     * Sets the form up for one of three kinds (action, shared script, event trigger), then links
     * the shared controls to the item.
     */
    private void bindTrigger(TriggerTreeItemValue val) {

        // For an action, the hidden choice box holds only ACTION, so the bound event stays ACTION.
        // The moment box moves into column 1 under an action label, and the arguments pane edits
        // the item's own list.
        if (val.event.get() == TriggerEvents.ACTION) {
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.ACTION));
            triggerAction.setVisible(false);
            GridPane.setColumnIndex(triggerMoment, 1);
            triggerActionLabel.setText(CommonStrings.getString("trigger.action"));
            argumentsPane.setVisible(true);
            argumentsList.setItems(val.arguments);
            triggerMoment.setVisible(true);

            // Loads the selected action's icon and filter into the property sheet.
            actionIconProperty.setValue(val.actionIcon.get());
            actionFilterProperty.setValue(val.filter.get());
        }
        else if (val.event.get() == TriggerEvents.COMMON) {
            // A shared script keeps COMMON as its only event and shows neither moment nor
            // arguments.
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.COMMON));
            triggerAction.setVisible(false);
            triggerMoment.setVisible(false);
            argumentsPane.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
        }
        else {
            // Ordinary triggers get the full event list, and the moment box returns to column 2
            // beside it.
            triggerAction.setItems(FXCollections.observableArrayList(triggerEvents));
            triggerAction.setVisible(true);
            GridPane.setColumnIndex(triggerMoment, 2);
            triggerActionLabel.setText(CommonStrings.getString("trigger.event"));
            argumentsPane.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
            triggerMoment.setVisible(true);
        }

        // Name and enabled are bidirectional, so typing or ticking changes the item immediately.
        triggerName.textProperty().bindBidirectional(val.name);
        triggerEnabled.selectedProperty().bindBidirectional(val.enabled);
        // The stored event is selected before val.event is bound; binding first would overwrite it
        // with whatever the choice box held.
        triggerAction.getSelectionModel().select(val.event.get());
        val.event.bind(triggerAction.getSelectionModel().selectedItemProperty());
        // Selected after the event, because selecting the event makes the listener in init replace
        // the moment list.
        triggerMoment.getSelectionModel().select(val.moment.get());
        val.moment.bind(triggerMoment.getSelectionModel().selectedItemProperty());
        // The editor text is loaded before binding, and a null script shows as empty text.
        script.replaceText(0, script.getLength(), val.script.get() == null ? "" : val.script.get());
        val.script.bind(script.textProperty());
        // The view shares the item's list rather than a copy, so onAddJS edits land in the item.
        javaScriptLibraries.setItems(val.jsLibraries);
    }

    /*
    Update ordering of arguments fields
     */
    private void updateArgumentsOrder() {
        // Renumbers the displayed argument templates in list order; for example, after a reorder
        // of three templates they get orders 0, 1 and 2.
        int i = 0;
        for (FieldTemplate t : argumentsList.getItems()) {
            t.setOrder(i++);
        }
    }

    /*
    Button events
     */

    public void onDeleteButton(ActionEvent actionEvent) {
        // The button is enabled only for trigger items, so the selected value here is a
        // TriggerTreeItemValue.
        TreeItem item = (TreeItem)triggersTree.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        // The message uses the name of the Trigger the item was built from, not the name currently
        // in the form.
        alert.setContentText(String.format(CommonStrings.getString("trigger.delete.confirmation"), ((TriggerTreeItemValue)item.getValue()).trigger.getName() ));
        if (alert.showAndWait().get() == ButtonType.OK) {
            // Removing the item takes it out of getTriggers. If it was selected, the selection
            // change unbinds it.
            item.getParent().getChildren().remove(item);
        }
    }

    public void onAddCommonButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.COMMON.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        // Names count the group's children: with two shared scripts the new one is "Shared 3".
        // After a deletion, a name can repeat.
        trigger.setName("Shared " + (commonsRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        commonsRoot.getChildren().add(triggerTreeItem);
        // Selecting the new item fires the tree listener, which binds the form to it.
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    public void onAddActionButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.ACTION.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        trigger.setName("Action " + (actionsRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        actionsRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    public void onAddTriggerButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.CREATE_ENTRY.name());
        // New triggers default to the create-entry event and its first moment.
        trigger.setMoment(TriggerEvents.CREATE_ENTRY.getMoments().get(0).name());
        trigger.setName("Trigger " + (triggersRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        triggersRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    /**
     * Runs the selected script as currently edited, built with createTrigger, without saving
     * anything first.
     */
    public void onRunButton(ActionEvent actionEvent) {
        Trigger trigger = getSelectedTrigger();
        // Actions get an ActionScriptScope; every other kind gets a plain TriggerScriptScope.
        final TriggerScriptScope scriptScope = trigger.isAction() ? new ActionScriptScope(library) : new TriggerScriptScope(library);
        // Scripts see an empty entry built from the library's fields, not a real record.
        Entry emptyEntry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // Permissions come from the current checkbox state rather than the stored ones.
        scriptScope.setEntry(emptyEntry, false).setPermissions(getCurrentPermissions());

        // argumentsList is empty unless an action is selected, so the arguments dialog appears
        // only for actions that define arguments.
        if (argumentsList.getItems().size() > 0) {
            final Optional<Collection<EntryField>> argumentFields = new ActionArgumentsDialog(library, trigger, argumentsList.getItems()).showAndWait();
            // An empty Optional means the dialog was cancelled, and nothing runs.
            if (!argumentFields.isPresent()) return; //cancelled

            scriptScope.addArgs(argumentFields.get());
        }

        // Enabled shared scripts are collected from the current tree and passed to the run.
        final List<Trigger> commonTriggers = getTriggers().stream().filter(Trigger::isCommon).filter(Trigger::isEnabled).collect(Collectors.toList());

        // The run happens off the FX thread. The handler is attached only for its duration, but
        // the logger is static, so anything logged through it during that time also reaches the
        // console.
        TriggersManager.INSTANCE.triggerExecutor.execute(() -> {
            TriggerScriptScope.log.addHandler(logHandler);
            TriggersManager.INSTANCE.run(scriptScope, trigger, null, commonTriggers);
            TriggerScriptScope.log.removeHandler(logHandler);
        });
    }

    private Trigger getSelectedTrigger() {
        return getSelectedTriggerItem().createTrigger();
    }

    /**
     * Expects the selected node to hold a TriggerTreeItemValue; group nodes, the permissions node
     * or no selection do not meet that.
     */
    private TriggerTreeItemValue getSelectedTriggerItem() {
        return (TriggerTreeItemValue)((TreeItem)triggersTree.getSelectionModel().getSelectedItem()).getValue();
    }

    /**
     * Formats a record as its formatted message, followed on a new line by the stack trace when
     * one is attached.
     */
    public static java.util.logging.Formatter logFormatter = new Formatter() {
        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();

            message.append(formatMessage(record));

            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                message.append(sw.toString());
            }

            return message.toString();
        }
    };

    /*
    Console log
     */
    private Handler logHandler = new Handler() {
        // Records arrive on the executor thread, so the list bound to consoleList is only changed
        // via Platform.runLater on the FX thread.
        @Override
        public void publish(LogRecord record) {
            Platform.runLater( () -> {
                logs.add(0 , logFormatter.format(record));
            });
        }

        // Nothing is buffered, so flush and close have no work to do.
        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    /**
     * F5 runs the selected script under the same rule as the run button, using its disabled state.
     */
    @FXML
    private void handleKeyPressed(KeyEvent ke) {
        if (ke.getCode() == KeyCode.F5) {
            if (!runButtonToolbar.isDisable()) {
                onRunButton(null);
            }
        }
    }

    /**
     * Shared by every tree item; the icon binding chooses one of the two images.
     */
    private Image enabledTriggerImage = new Image("/images/toolbar/Code-File-16.png");
    private Image disabledTriggerImage = new Image("/images/toolbar/Code-File-16-disabled.png");

    /*
    Tree view option
     */
    public class TriggerTreeItemValue
    {
        /**
         * The Trigger the item was built from. Edits go to the properties below, and this object
         * only supplies the name for toString and the delete dialog.
         */
        private Trigger trigger;
        private StringProperty name;
        private BooleanProperty enabled;
        private StringProperty script;
        private ObjectProperty<TriggerEvents> event;
        private ObjectProperty<TriggerMoments> moment;
        /**
         * Derived from enabled through a binding, so it is never set directly.
         */
        private ObjectProperty<Image> icon;
        private ObservableList<String> jsLibraries;
        /**
         * Argument templates edited in the arguments pane while this action is selected;
         * createTrigger saves them for actions.
         */
        private ObservableList<FieldTemplate> arguments;
        private ObjectProperty<String> actionIcon;
        private ObjectProperty<LibraryFilter> filter;

        /**
         * Copies the trigger's values into observable properties. It reads the outer library and
         * images, so items can only be built after init has set library.
         */
        public TriggerTreeItemValue(Trigger trigger)
        {
            this.trigger = trigger;
            name = new SimpleStringProperty(trigger.getName());
            enabled = new SimpleBooleanProperty(trigger.isEnabled());
            script = new SimpleStringProperty(trigger.getScript());
            event = new SimpleObjectProperty<>(TriggerEvents.getSafe(trigger));
            moment = new SimpleObjectProperty<>(TriggerMoments.getSafe(trigger));
            icon = new SimpleObjectProperty<>();
            icon.bind(Bindings.createObjectBinding( () ->
                    enabled.get() ? enabledTriggerImage : disabledTriggerImage, enabled));
            jsLibraries = FXCollections.observableArrayList(trigger.getJsLibs());

            arguments = FXCollections.observableArrayList(ActionScriptAttributes.get(trigger).getArgumentsTemplates());
            // Any change to the arguments renumbers the displayed templates through
            // updateArgumentsOrder.
            arguments.addListener((ListChangeListener<Object>) c -> updateArgumentsOrder() );

            actionIcon = new SimpleObjectProperty<>(trigger.getIcon());
            // The filter is rebuilt from the trigger using the library's field map.
            filter = new SimpleObjectProperty<>(LibraryFilter.scriptFilter(trigger, ModelUtils.getFieldsMap(library.getUuid())));
        }

        /**
         * Builds a new Trigger from the current property values. event and moment must be
         * non-null, since name() is called on both.
         */
        public Trigger createTrigger()
        {
            Trigger trigger = new Trigger();
            trigger.setName(name.get());
            trigger.setEnabled(enabled.get());
            trigger.setScript(script.get());
            trigger.setEvent(event.get().name());
            trigger.setMoment(moment.get().name());
            // The libraries are copied, so later edits in the editor do not reach the returned
            // trigger.
            trigger.setJsLibs(new ArrayList(jsLibraries));
            // Arguments, icon and filter are written only when the rebuilt trigger reports
            // isAction.
            if (trigger.isAction()) {
                new ActionScriptAttributes().setArgumentsTemplates(arguments).save(trigger);
                trigger.setIcon(actionIcon.get());
                // A missing filter stays null instead of being converted.
                trigger.setFilter(filter.get() == null ? null : filter.get().toScriptFilterJSON());
            }
            return trigger;
        }

        @Override
        public String toString() {
            // Shows the name the item was created with, not later edits to the name field.
            return trigger.getName();
        }
    }

    /**
     * Reads the checkbox tree into a new permissions object. Only the per-library checkboxes are
     * read; a checked libraries root counts through its checked children.
     */
    public TriggersPermissions getCurrentPermissions()
    {
        TriggersPermissions permission = new TriggersPermissions();
        permission.setFileRead( permissionFileReadTreeItem.isSelected() );
        permission.setFileWrite( permissionFileWriteTreeItem.isSelected() );
        permission.setNetwork( permissionNetTreeItem.isSelected() );
        // peek records each selected library's title under its uuid while the ids are collected;
        // collect consumes the stream, so the peek always runs.
        permission.getLibrariesIds().addAll(
                permissionLibraries.entrySet().stream().filter( e -> e.getValue().isSelected() ).peek( e -> permission.getLibrariesTitles().put(e.getKey(), e.getValue().getValue().toString()))
                    .map(Map.Entry::getKey).collect(Collectors.toList())) ;
        return permission;
    }
}
