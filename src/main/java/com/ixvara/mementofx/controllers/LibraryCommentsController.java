/*
 * Side pane that lists a library's comments. init binds the given comment list, renders each
 * comment with its author looked up in a profile map from the database, connects the send box to
 * the library, and opens the related entry when a comment is selected. onOpen prepares the pane
 * each time it is shown. It scrolls to the last comment, focuses the input, clears the selection
 * in both the library and the list, and rebuilds the title from the current status tab and saved
 * filter.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LibraryCommentsController extends BorderPane {
    public ListView<EntryCommentModel3> commentsListView;
    public Label listTitle;

    /**
     * Filled in init and read by every cell to turn a username into a profile.
     */
    private Map<String, UserProfileModel3> userProfiles;

    private LibraryController libraryController;

    @FXML
    SendCommentController sendCommentController;

    public void init(LocalLibrary library, ObservableList<EntryCommentModel3> comments, LibraryController libraryController) {
        this.libraryController = libraryController;

        commentsListView.setItems(comments);

        userProfiles = Database.DB.userProfiles();
        // An unknown username gets a new profile that holds only that username, so the comment can
        // still show its author.
        commentsListView.setCellFactory(l -> new CommentsListCell(u -> userProfiles.getOrDefault(u, new UserProfileModel3().setUsername(u)),
                library.getUuid())
                .showEntryTitle(true)
        );

        sendCommentController.init(new SimpleObjectProperty<>(), library.getUuid());

        //открыть запись выбранного комментария
        commentsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection, such as the one onOpen makes, arrives as null and must not open
            // an entry.
            if (newValue != null) {
                libraryController.openViewEntryByComment(newValue);
            }
        });
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        libraryController.onCloseCommentsPane(actionEvent);
    }

    public void onOpen() {
        // Skipped on an empty list, where size() - 1 would be -1.
        if (!commentsListView.getItems().isEmpty()) {
            commentsListView.scrollTo(commentsListView.getItems().size() - 1);
        }

        sendCommentController.focusTextArea();

        libraryController.clearSelection();
        // Clearing the selection means the next click on any comment, even the one picked before,
        // fires the listener and opens its entry.
        commentsListView.getSelectionModel().clearSelection();


        LocalLibrary library = libraryController.getLibrary();
        listTitle.setText(buildListTitle(library).toString());
    }

    @NotNull
    public StringBuilder buildListTitle(LocalLibrary library) {
        StringBuilder listTitleStr = new StringBuilder(CommonStrings.getString("comments"));

        LibraryController.EntriesStatusFilter statusFilter = libraryController.getStatusFilter();
        if (statusFilter == LibraryController.EntriesStatusFilter.FAVORITES) {
            listTitleStr.append(" | ").append(CommonStrings.getString("tab.fav"));
        } else if (statusFilter == LibraryController.EntriesStatusFilter.TRASH) {
            listTitleStr.append(" | ").append(CommonStrings.getString("tab.trash"));
        }

        // An empty or null filter UUID skips the lookup. A UUID with no matching saved filter adds
        // nothing.
        LibraryFilter currentFilter = StringUtils.isNotEmpty(library.getFilterUUID()) ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
        if (currentFilter != null) {
            listTitleStr.append(" | ").append(currentFilter.getName());
        }
        return listTitleStr;
    }
}
