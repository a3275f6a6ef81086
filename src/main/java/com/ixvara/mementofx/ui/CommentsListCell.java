/*
 * A list cell for entry comments. Each comment is drawn by CommentsListCellView from FXML, using
 * the author profile returned by the supplied function. Each cell also gets a context menu to edit
 * or delete the comment. Both actions change the local message, send the edit to the cloud through
 * a background CloudCommandService, and post a ChangeCommentEvent. Deleting does not remove the
 * comment; it replaces the message with "%deleted%".
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.TextAreaDialog;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public class CommentsListCell extends ListCell<EntryCommentModel3> {

    /**
     * Maps an author id to a profile; the view reads the display name from the result, so the
     * result must be non-null.
     */
    private Function<String, UserProfileModel3> userProfileProvider;
    private String libraryId;
    /**
     * When true, the library id is passed to the view so that it can show the commented entry's
     * title.
     */
    private boolean showEntryTitle = false;

    public CommentsListCell(Function<String, UserProfileModel3> userProfileProvider, String libraryId) {
        this.userProfileProvider = userProfileProvider;
        this.libraryId = libraryId;
    }

    public CommentsListCell showEntryTitle(boolean showEntryTitle){
        this.showEntryTitle = showEntryTitle;
        return this;
    }

    @Override
    protected void updateItem(EntryCommentModel3 item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
            // Each update loads a new FXML view for the comment.
            setGraphic(new CommentsListCellView(item, userProfileProvider.apply(item.author), showEntryTitle ? libraryId : null).listCell);
            setContextMenu(createContextMenu(item));
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    private ContextMenu createContextMenu(EntryCommentModel3 item) {
        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event1 -> onEditComment(item));
        // Edit and delete are enabled only when the signed-in user name equals the comment's
        // author.
        editMenuItem.setDisable(!MementoAPI.GET.getUserName().equals(item.author));

        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event1 -> onDeleteComment(item));
        deleteMenuItem.setDisable(!MementoAPI.GET.getUserName().equals(item.author));
        return new ContextMenu(editMenuItem, deleteMenuItem);
    }

    private void onDeleteComment(EntryCommentModel3 item) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(CommonStrings.getString("comments.delete.confirmation"));
        // Only the OK button leads to the change.
        if (alert.showAndWait().get() == ButtonType.OK) {
            // A delete is an edit that sets this marker text as the message.
            changeCommentMessage(item, "%deleted%");
        }
    }

    private void onEditComment(EntryCommentModel3 item) {
        TextAreaDialog dialog = new TextAreaDialog(item.message);
        dialog.setTitle(CommonStrings.getString("edit"));
        UIUtils.setDialogIcon(dialog, "/images/toolbar/Comments5-16.png");
        Optional<String> result = dialog.showAndWait();
        // Cancelling the dialog yields an empty Optional, so nothing changes.
        result.ifPresent(s -> changeCommentMessage(item, s));
    }

    private void changeCommentMessage(EntryCommentModel3 item, String s) {
        // The local model is changed first. The cloud call then starts in the background, and the
        // event is posted immediately, so listeners see the new text before the server replies.
        item.message = s;
        new CloudCommandService<>(() -> MementoAPI.GET.editComment(libraryId, item.id, s)).start();
        MementoApp.app.getEventBus().post(new ChangeCommentEvent(libraryId, item)).now();
    }

    public static class CommentsListCellView {
        @FXML
        HBox listCell;
        @FXML
        Label user;
        @FXML
        Label message;
        @FXML
        Label time;
        @FXML
        UserAvatarView avatar;
        @FXML
        Label entryTitle;

        /**
         * The entry title is shown only for a non-empty libraryId and a comment whose entryId is
         * not "root".
         */
        public CommentsListCellView(EntryCommentModel3 comment, UserProfileModel3 authorProfile, String libraryId) {
            new FXMLLoaderHelper<>("/views/comment_list_cell.fxml", this);
            avatar.load(authorProfile);
            user.setText(authorProfile.getDisplayName());
            message.setText(comment.message);
            // editTime is read as epoch milliseconds and formatted as a medium date and time in
            // the default locale.
            time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(comment.editTime)));
            entryTitle.setVisible(StringUtils.isNotEmpty(libraryId) && !"root".equals(comment.entryId));
            // The label takes layout space only while visible.
            entryTitle.setManaged(entryTitle.isVisible());
            if (entryTitle.isVisible()){
                Entry entry = ModelUtils.getEntry(libraryId, comment.entryId);
                // An entry missing locally leaves the title empty.
                entryTitle.setText(entry != null ? entry.getTitle() : null);
            }
        }
    }
}
