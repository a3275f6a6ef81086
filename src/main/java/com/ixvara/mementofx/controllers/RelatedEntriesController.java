/*
 * Panel that lists the entries of one library whose link field (masterField) points at the current
 * entry, which is the reverse side of a relation. init builds the list and bindings, starts
 * LoadRelatedEntriesService to fill the list and the aggregation labels, and subscribes to the app
 * event bus so ChangeEntryEvent updates the list. Linking (selectMaster), unlinking
 * (removeFromMasters, reached through the list's remove action) and creating (createMaster) change
 * the master entries' refs, persist them, reload the list and start a PushEntriesService for the
 * library. Link and unlink run BEFORE_SAVE triggers for all entries first and abort if any
 * cancels, then run AFTER_SAVE triggers per entry after persisting it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class RelatedEntriesController extends VBox {
    public ListView<Entry> list;
    public Label title;
    public ImageView icon;
    public Button sortButton;
    public Button createButton;
    public Button selectButton;
    public HBox addEntriesButtons;
    public FlowPane aggregationPane;

    /**
     * library holds the master entries; entry is the entry this panel is shown for.
     */
    private LocalLibrary library;
    private Entry entry;
    private LoadRelatedEntriesService loadService;
    private LibraryAccessManager accessManager;
    private FieldTemplate masterField;

    public void init(LocalLibrary library, Entry entry, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page) {
        this.library = library;
        this.entry = entry;
        this.masterField = masterField;
        // Built with an empty list; its canEdit and canCreate values drive the context menu and
        // the button visibility below.
        accessManager = new LibraryAccessManager(library, FXCollections.emptyObservableList());

        // The context menu flags read canEdit once. The list starts empty and the load service
        // fills it.
        new EntriesListViewBuilder(library.getUuid(), 6, accessManager).
                defaultContextMenu(accessManager.canEdit().get(), accessManager.canEdit().get()).
                setList(list).
                removeListener(this::removeFromMasters).
                build(new ArrayList<>());
        title.setText(library.getTitle() + " / " + masterField.getTitle());
        icon.setImage(LibraryIconLoader.GET.loadLibraryIcon(library, 16));
        sortButton.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));

        // The service is given the sort options saved under this panel's key, so a stored order
        // already applies on the first load.
        loadService = new LoadRelatedEntriesService(library.getUuid(), masterField, entry.getUUID(), getSortOptions(), page);
        // On success the list items are replaced, and the aggregation pane is cleared before one
        // Label is added per aggregation string, so labels do not pile up across restarts.
        loadService.setOnSucceeded(event -> {
            list.getItems().setAll(loadService.getValue().getEntries());
            aggregationPane.getChildren().clear();
            aggregationPane.getChildren().addAll(loadService.getValue().getAggregation().stream().map(Label::new).collect(Collectors.toList()));
        });
        loadService.start();

        list.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));
        list.managedProperty().bind(list.visibleProperty());
        createButton.visibleProperty().bind(accessManager.canCreate());
        createButton.managedProperty().bind(createButton.visibleProperty());
        selectButton.visibleProperty().bind(accessManager.canEdit());
        selectButton.managedProperty().bind(selectButton.visibleProperty());
        // Managed follows visible so hidden nodes take no layout space; the pane is hidden while
        // it has no labels.
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        // In a one-to-one relation the add buttons show only while no entry links here, so at most
        // one master can be added through this panel.
        if (isOneToOneRelation()) {
            addEntriesButtons.visibleProperty().bind(Bindings.size(list.getItems()).isEqualTo(0));
            addEntriesButtons.managedProperty().bind(addEntriesButtons.visibleProperty());
        }

        // Registers the @Handler method below with the event bus; this class never unsubscribes.
        MementoApp.app.getEventBus().subscribe(this);
    }

    /**
     * The cast requires masterField's controller to be a LinkToEntryFieldController, otherwise a
     * ClassCastException is thrown.
     */
    private boolean isOneToOneRelation() {
        return ((LinkToEntryFieldController)masterField.getController()).isRelationTypeOneToOne(masterField);
    }

    /**
     * Returns Void so it fits the list builder's remove callback; the null result carries nothing.
     */
    private Void removeFromMasters(List<Entry> entries) {
        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        // If any BEFORE_SAVE trigger cancels, none of the entries is changed.
        if (!triggerBefore(entries, relationTriggersHelper, TriggerEvents.UNLINK_ENTRY))
            return null;

        for (Entry masterEntry : entries) {
            // Removes this entry's UUID from the refs of the master's link field, which is found
            // by field number.
            masterEntry.getField(masterField.getNumber().intValue()).getContent().getRefs().remove(entry.getUUID());
            masterEntry.persist();
            relationTriggersHelper.triggerOne(entry, masterEntry, masterField, TriggerEvents.UNLINK_ENTRY, TriggerMoments.AFTER_SAVE);
        }

        new PushEntriesService(library).start();
        return null;
    }

    /**
     * The dialog offers only fields that the access manager reports as visible. On confirm, the
     * choice is stored under the panel's key and the service restarts with it; on cancel nothing
     * changes.
     */
    public void openSortDialog(ActionEvent actionEvent) {
        SortDialog dialog = new SortDialog(
                accessManager.visibleFields(ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values())),
                getSortOptions());
        Optional<SortOptions> result = dialog.showAndWait();
        if (result.isPresent()) {
            Database.DB.putSortOptions(getSortOptionsKey(), result.get());
            loadService.setSortOptions(result.get());
            loadService.restart();
        }
    }

    private SortOptions getSortOptions() {
        return Database.DB.getSortOptions(getSortOptionsKey(), new SortOptions());
    }

    private String getSortOptionsKey() {
        // For example, entries of library A showing related entries of B use "related_" + A + B,
        // so there is one sort setting per library pair and not one per entry.
        return "related_" + entry.getLibUUID() + library.getUuid();
    }

    public void createMaster(ActionEvent actionEvent) {
        // The new master starts with a single ref, pointing at this entry.
        Entry masterEntry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        masterEntry.getField(masterField.getNumber().intValue()).getContent().setRefs(Arrays.asList(entry.getUUID()));

        Stage editStage = MementoApp.app.createEditEntryStage(library, masterEntry);
        editStage.initOwner(list.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        // Modal to the panel's window; showAndWait blocks until the edit window closes.
        editStage.showAndWait();

        // A saved entry is detected by its UUID being in the library's entries, so a cancelled
        // edit triggers neither a reload nor a push.
        if (Database.DB.entries(library.getUuid()).containsKey(masterEntry.getUUID())) {
            loadService.restart();
            new PushEntriesService(library).start();
        }
    }

    public void selectMaster(ActionEvent actionEvent) {
        Predicate<Entry> selectionFilter = createSelectionPossibility(masterField);
        // null means the selection dialog was cancelled; multiple selection is allowed only when
        // the relation is not one-to-one.
        List<Entry> masterEntries = MementoApp.app.openSelectEntry(library.getUuid(), ((Node)actionEvent.getSource()).getScene().getWindow(), selectionFilter, !isOneToOneRelation());
        if (masterEntries == null)
            return;

        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        if (!triggerBefore(masterEntries, relationTriggersHelper, TriggerEvents.LINK_ENTRY))
            return;

        for (Entry e : masterEntries) {
            // The ref is added through the field controller's addEntry instead of editing the refs
            // list directly.
            EntryField field = e.getField(masterField.getNumber().intValue());
            ((LinkToEntryFieldController)field.getTemplate().getController()).addEntry(field, entry.getUUID());

            e.persist();
            relationTriggersHelper.triggerOne(entry, e, masterField, TriggerEvents.LINK_ENTRY, TriggerMoments.AFTER_SAVE);
        }
        loadService.restart();
        new PushEntriesService(library).start();
    }

    /**
     * Runs BEFORE_SAVE triggers in list order and stops at the first one the helper reports as
     * canceled, so later entries get no call. An empty list returns true.
     */
    public boolean triggerBefore(List<Entry> masterEntries, RelationTriggersHelper relationTriggersHelper, TriggerEvents events) {
        for (Entry e : masterEntries) {
            relationTriggersHelper.triggerOne(entry, e, masterField, events, TriggerMoments.BEFORE_SAVE);
            if (relationTriggersHelper.isCanceled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * For relation types the controller reports as "one", only entries whose link field has no
     * refs yet may be chosen; otherwise any entry may.
     */
    private Predicate<Entry> createSelectionPossibility(FieldTemplate masterField) {
        LinkToEntryFieldController templateController = (LinkToEntryFieldController)masterField.getController();

        if (templateController.isRelationTypeOne(masterField)) {
            return e -> templateController.getRefsCount(e.getField(masterField.getUuid())) == 0;
        } else
            return e -> true;
    }

    /**
     * Called by the event bus; the event applies its change to the list items.
     */
    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        e.applyToListView(list);
    }
}
