/*
 * Shows one library entry in its own window, with its comments and revision history, and keeps
 * that view in step with changes made elsewhere. init must run first: it stores the entry and
 * library, reads the favorite flag from the database, wires the action and revision toolbars,
 * renders the entry through the layout builder and loads the cached comments. Toolbar callbacks
 * change the entry or its favorite state, push the library and post events. The @Handler methods
 * take bus events and refresh the layout, comments, history or report button when the event
 * matches this library or entry.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.EntryOperationUtils;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class ViewEntryStageController extends VBox {

    public AnchorPane   entryContainer;
    public ToolBar      entryActionToolbar;
    public VBox         entryComments;

    @FXML
    public EntryCommentsController entryCommentsController;
    @FXML
    public EntryActionToolbarController entryActionToolbarController;

    @FXML
    public EntryRevisionToolbarController entryRevisionToolbarController;
    public  ToolBar entryRevisionToolbar;

    private ObservableList<EntryCommentModel3> entryCommentsList;

    /**
     * Replaced by onChangeEntryEvent, so callbacks read this field rather than the init argument
     * to act on the latest copy.
     */
    private Entry       entry;
    private LocalLibrary library;
    private BooleanProperty favorite;
    private EntryLayoutBuilder layoutBuilder;
    /**
     * The same property instance is given to the action toolbar, so resetting it in onRestoreEntry
     * reaches the toolbar's listeners.
     */
    private SimpleObjectProperty entryProperty;

    public void init(final LocalLibrary library, final Entry entry, EntryLayoutBuilder layoutBuilder) {
        this.entry = entry;
        this.library = library;
        this.favorite = new SimpleBooleanProperty(Database.DB.favorites(library.getUuid()).contains(entry.getUUID()));
        this.layoutBuilder = layoutBuilder;

        // Reads the field, not the parameter, so a rebuild after a ChangeEntryEvent renders the
        // replacement entry.
        layoutBuilder.setChangeListener(() -> {
            entryContainer.getChildren().setAll(layoutBuilder.build(this.entry));
        });

        // Runs before the first build, so the builder already holds the action toolbar controller
        // when it renders.
        initActionToolbar(library, entry, layoutBuilder);

        entryContainer.getChildren().setAll(layoutBuilder.build(entry));

        initComments(entry);
    }

    public void initActionToolbar(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder) {
        // One access manager, built over a one-element list holding this entry, is shared by both
        // toolbars.
        final LibraryAccessManager accessManager = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));

        layoutBuilder.setActionToolbarController(entryActionToolbarController);
        entryProperty = new SimpleObjectProperty(entry);
        // The binding tracks the favorite property, so the add and remove callbacks below flip the
        // toolbar's state.
        entryActionToolbarController.init(library, accessManager, entryProperty,
                Bindings.createBooleanBinding(() -> {
                    return favorite.get();
                }, favorite));
        entryRevisionToolbarController.init(accessManager);

        entryActionToolbarController.setEditCallback(event -> {
            MementoApp.app.openEditEntry(library, this.entry);
        });
        entryActionToolbarController.setCopyCallback(event -> {
            // Opens the editor on a copy made with the library's field list instead of on the
            // shown entry.
            MementoApp.app.openEditEntry(library, this.entry.copy(ModelUtils.getFields(library.getUuid())));
        });
        entryActionToolbarController.setAddToFavoriteCallback(this::onAddToFavorites);
        entryActionToolbarController.setRemoveFromFavoriteCallback(this::onRemoveFrmFavorites);
        entryActionToolbarController.setDeleteCallback(this::onDeleteEntry);
        entryActionToolbarController.setRestoreCallback(this::onRestoreEntry);
        // Binding managed to visible makes a hidden toolbar take no layout space.
        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());
        // Together with the next binding, exactly one toolbar is visible: the revision toolbar
        // while the comments controller reports a revision, the action toolbar otherwise.
        entryRevisionToolbar.visibleProperty().bind(entryCommentsController.isVisibleRevision());

        entryActionToolbar.visibleProperty().bind(entryRevisionToolbar.visibleProperty().not());
        entryRevisionToolbarController.setRevertCallback(event -> {
            EntryOperationUtils.revert(entryCommentsController.currentRevision().get());
        });
    }

    private void onRestoreEntry(ActionEvent actionEvent) {
        entry.changeStatus(0);
        // Reset the property so listeners are notified about the changed status
        entryProperty.set(null);
        entryProperty.set(entry);
        pushEntry();
        MementoApp.postEvent(new ChangeEntryEvent(entry, false));
    }

    private void onDeleteEntry(ActionEvent actionEvent) {
        // The last argument tells delete whether the entry is already in the trash. Push, notify
        // and close only when delete returns at least one entry; otherwise the window stays open.
        if (EntryOperationUtils.delete(Collections.singletonList(entry), library, entry.getStatus() == EntryModel3.STATUS_TRASH).size() > 0) {
            pushEntry();
            MementoApp.postEvent(new ChangeEntryEvent(entry, false));
            ((Stage) entryContainer.getScene().getWindow()).close();
        }
    }

    private void pushEntry() {
        // Starts a new PushEntriesService for the whole library on each call.
        new PushEntriesService(library).start();
    }

    private void onAddToFavorites(final ActionEvent actionEvent) {
        // The favorites set is read from the database at call time and wrapped anew; only
        // afterwards is the property set, so the toolbar flips once the operation has run.
        EntryOperationUtils.addToFavorites(Collections.singletonList(entry), library,
                FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
        favorite.set(true);
        MementoApp.postEvent(new RefreshLibraryEvent(library));
    }

    private void onRemoveFrmFavorites(ActionEvent actionEvent) {
        EntryOperationUtils.removeFromFavorites(Collections.singletonList(entry), library,
                FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
        favorite.set(false);
        MementoApp.postEvent(new RefreshLibraryEvent(library));
    }

    private void initComments(Entry entry) {
        // Comments are read from the cache once; later additions and edits arrive through the
        // event handlers below.
        entryCommentsList = FXCollections.observableArrayList(
                LibrariesCommentsCache.GET.getEntryComments(entry.getLibUUID(), entry.getUUID()));
        // The comments pane then gets a minimum height of 40% of its parent's height, never under
        // 200: a 600-pixel parent gives max(200, 240) = 240, a 400-pixel one gives 200.
        entryCommentsController.init(library, new SimpleObjectProperty(entry), entryCommentsList);
        ((TitledPane)entryComments.lookup("#commentsPane")).minHeightProperty().bind(
                Bindings.max(200, ((Pane)entryComments.getParent()).heightProperty().multiply(0.4f)) );

        entryCommentsController.currentRevision().addListener((observable, oldValue, newValue) -> {
            // A null revision is ignored, so clearing the selection does not redraw the entry
            // here.
            if (newValue != null) {
                showRevision(newValue);
            }
        });
    }

    private void showRevision(EntryRevision revision) {
        entryContainer.getChildren().setAll(layoutBuilder.build(revision));
    }

    @Handler
    public void onPushEntriesCompleteEvent(PushEntriesCompleteEvent e) {
        // History is refreshed only for pushes of this library and only if the comments controller
        // was injected.
        if( e.getLibUUID().equals(library.getUuid()) && entryCommentsController != null) {
            entryCommentsController.updateHistoryIfOpen();
        }
    }

    @Handler
    public void onAddCommentEvent(AddCommentEvent e) {
        // Only comments for this entry in this library are added, at index 0, so the list stays
        // newest first.
        if( e.getLibraryId().equals(library.getUuid()) && entry.getUUID().equals(e.getComment().entryId)) {
            entryCommentsList.add(0, e.getComment());
        }
    }

    @Handler
    public void onChangeCommentEvent(ChangeCommentEvent e) {
        if( e.getLibraryId().equals(library.getUuid())) {
            // The event applies its own change to the list; it is filtered by library only, not by
            // entry.
            e.update(entryCommentsList);
        }
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Matched by entry UUID alone; the field is replaced so later callbacks use the new copy,
        // and the window title follows the new title.
        if( entry.getUUID().equals(e.getEntry().getUUID()) ) {
            entry = e.getEntry();
            entryContainer.getChildren().setAll(layoutBuilder.build(entry));
            ((Stage)entryContainer.getScene().getWindow()).setTitle(entry.getTitle());
        }
    }

    @Handler
    public void onChangeReportsEvent(ChangeReportsEvent e) {
        if( e.getLibUUID().equals(library.getUuid())) {
            // Any report change in this library refreshes the report button against the current
            // entry property.
            entryActionToolbarController.optionReportButton(library, entryProperty);
        }
    }
}
