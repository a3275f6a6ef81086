package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.mementofx.ui.HistoryListCell;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * Panel under an entry with two tabs: the entry's comments with a box to send one, and the entry's
 * history. Picking a revision in the history makes it the current revision, which the owner shows
 * in place of the entry; leaving the history tab goes back to the entry's current state.
 */
public class EntryCommentsController extends VBox {

    public TitledPane commentsPane;
    public Tab commentsTab;
    public Tab historyTab;
    public ListView<EntryCommentModel3> commentsListView;
    public ListView<EntryRevision> historyListView;

    @FXML
    SendCommentController sendCommentController;

    private LocalLibrary library;
    private ReadOnlyObjectProperty<Entry> selectedEntry;
    private FilteredList<EntryCommentModel3> entryComments;

    private final ReadOnlyObjectWrapper<EntryRevision> currentRevision = new ReadOnlyObjectWrapper<>();
    /**
     * This recomputes only when currentRevision is set, so a revision's isCurrent is read at that
     * moment.
     */
    private final BooleanBinding visibleRevision = Bindings.createBooleanBinding(
            () -> currentRevision.get() != null && !currentRevision.get().isCurrent(), currentRevision);

    /**
     * comments may hold the comments of the whole library; only the selected entry's are listed.
     */
    public void init(LocalLibrary library, ReadOnlyObjectProperty<Entry> selectedEntry, ObservableList<EntryCommentModel3> comments) {
        this.library = library;
        this.selectedEntry = selectedEntry;

        Map<String, UserProfileModel3> userProfiles = Database.DB.userProfiles();
        // Authors missing from the stored profiles get a placeholder profile that holds only the
        // username.
        commentsListView.setCellFactory(l -> new CommentsListCell(u -> userProfiles.getOrDefault(u, new UserProfileModel3().setUsername(u)),
                library.getUuid()));
        // Nothing is listed until onSelectEntry sets the real predicate, which the call at the end
        // of init does.
        entryComments = comments.filtered(c -> false);
        commentsListView.setItems(entryComments);

        sendCommentController.init(selectedEntry, library.getUuid());

        historyListView.setCellFactory(l -> new HistoryListCell());
        historyListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection, as when the list is reloaded, keeps the revision on show.
            if (newValue != null) {
                currentRevision.set(newValue);
            }
        });

        historyTab.selectedProperty().addListener((observable, oldValue, selected) -> {
            if (selected) {
                loadHistory();
            } else {
                showCurrentState();
            }
        });

        // The listener is added before the first call, so no entry change between the two can be
        // missed.
        selectedEntry.addListener((observable, oldValue, newValue) -> onSelectEntry(newValue));
        onSelectEntry(selectedEntry.get());
    }

    private void onSelectEntry(Entry entry) {
        // The owner shows the newly selected entry itself, so the revision is only dropped here.
        historyListView.getItems().clear();
        currentRevision.set(null);

        // The predicate keeps this entry, so a null entry lists no comments.
        entryComments.setPredicate(c -> entry != null && entry.getUUID().equals(c.entryId));
        // This runs after the predicate is set, so only the selected entry's comments are marked.
        markCommentsRead(entry);

        if (historyTab.isSelected()) {
            loadHistory();
        }
    }

    /**
     * Comments shown count as read; the entry list is refreshed so it drops the unread mark.
     */
    private void markCommentsRead(Entry entry) {
        if (entry != null && ModelUtils.markCommentReads(library.getUuid(), entryComments)) {
            Database.DB.lateCommit();
            // The event is posted after the current selection change has been handled. It asks
            // only for a list refresh.
            Platform.runLater(() -> MementoApp.postEvent(new ChangeEntryEvent(entry, false).setOnlyRefreshList(true)));
        }
    }

    /**
     * Shows the locally stored history at once, then fetches newer records.
     */
    private void loadHistory() {
        Entry entry = selectedEntry.get();
        if (entry == null) {
            historyListView.getItems().clear();
            return;
        }
        // The update callback can come back after another entry was picked, so its result is shown
        // only while the same entry is still selected.
        setHistory(entry, LibrariesHistoryCache.GET.getEntryHistory(entry));
        LibrariesHistoryCache.GET.update(entry, history -> {
            if (entry.equals(selectedEntry.get())) {
                setHistory(entry, history);
            }
        });
    }

    private void setHistory(Entry entry, List<EntryHistoryModel3> history) {
        historyListView.getItems().setAll(EntryRevision.create(entry, history));
    }

    /**
     * When an older revision is on show, the current one is picked, so the owner shows the entry's
     * present state again.
     */
    private void showCurrentState() {
        if (visibleRevision.get()) {
            historyListView.getItems().stream()
                    .filter(EntryRevision::isCurrent)
                    .findFirst()
                    .ifPresent(currentRevision::set);
        }
        // Clearing the selection lets a later pick of the same row fire the selection listener
        // again.
        historyListView.getSelectionModel().clearSelection();
    }

    /**
     * Called after entries were pushed, since the server then holds new history records.
     */
    public void updateHistoryIfOpen() {
        if (historyTab.isSelected()) {
            loadHistory();
        }
    }

    /**
     * True while a revision other than the current one is on show.
     */
    public BooleanBinding isVisibleRevision() {
        return visibleRevision;
    }

    public ReadOnlyObjectProperty<EntryRevision> currentRevision() {
        return currentRevision.getReadOnlyProperty();
    }
}
