/*
 * Posts a comment on the selected entry of a library from a text area that grows with its content.
 * init wires the controls to a background service and must run before any send, since it creates
 * that service and the bindings. onSendComment is called by the send button or by Ctrl+Enter, and
 * it hands the library, entry and text to the service. When the request succeeds, onAddComment
 * caches the returned comment, clears the box and posts events so other views refresh.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

public class SendCommentController {
    public TextArea commentTextArea;
    public Button sendButton;
    public ProgressIndicator sendProgress;
    /**
     * Reused for every send; restart replaces any run still in progress.
     */
    private AddCommentService addCommentService;
    /**
     * Read at send time, so the comment goes to whatever entry is selected then; a null entry
     * means the library itself.
     */
    private ReadOnlyObjectProperty<Entry> selectedEntry;
    private String libraryId;
    private static final KeyCombination sendCommentKeyComb = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);

    public void init(ReadOnlyObjectProperty<Entry> selectedEntry, String libraryId) {
        this.libraryId = libraryId;
        this.selectedEntry = selectedEntry;
        addCommentService = new AddCommentService();
        addCommentService.setOnSucceeded(this::onAddComment);
        sendProgress.visibleProperty().bind(addCommentService.runningProperty());
        // grow the text area by the number of rendered lines of the text
        commentTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
            Text text = new Text();
            text.setFont(commentTextArea.getFont());
            // Wraps at the area's width less 18 pixels, so the measured text breaks into lines
            // narrower than the control.
            text.setWrappingWidth(commentTextArea.getWidth() - 7f - 7f - 4f);
            // Measured while the Text is still empty, so this is the height of one line and serves
            // as the unit; for example, text that wraps to three times that height gives 3 rows.
            Double height = text.getLayoutBounds().getHeight();
            text.setText(commentTextArea.getText());
            int rows = (int) Math.round(text.getLayoutBounds().getHeight() / height);
            // A single line maps to zero preferred rows rather than one.
            commentTextArea.setPrefRowCount(rows == 1 ? 0 : rows);
        });
        // An event filter sees the key before the TextArea handles it; the send fires only when
        // the text is non-empty and Enter is pressed with Control held.
        commentTextArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (commentTextArea.getText().length() > 0 && sendCommentKeyComb.match(event)) {
                onSendComment(null);
            }
        });
        // While the service runs, the progress indicator replaces the send button and the text
        // area is disabled; empty text keeps the send button disabled.
        sendButton.visibleProperty().bind(sendProgress.visibleProperty().not());
        commentTextArea.disableProperty().bind(sendProgress.visibleProperty());
        sendButton.disableProperty().bind(commentTextArea.textProperty().isEmpty());
    }

    public void onSendComment(ActionEvent actionEvent) {
        addCommentService.send(libraryId, selectedEntry.get(), commentTextArea.getText());
        MementoApp.app.gaEventHit("feature", "send_comment", null);
    }

    private void onAddComment(WorkerStateEvent event) {
        // getValue is the comment model built by the task, which is available here because this
        // handler runs only on success.
        LibrariesCommentsCache.GET.add(libraryId, addCommentService.getValue());
        commentTextArea.setText("");
        commentTextArea.requestFocus();
        MementoApp.app.getEventBus().post(new AddCommentEvent(libraryId, addCommentService.getValue())).now();
        // The entry-change event that refreshes the list is posted only when an entry is selected.
        if (selectedEntry.get() != null) {
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(selectedEntry.get(), false).setOnlyRefreshList(true)).now();
        }
    }

    public void focusTextArea() {
        commentTextArea.requestFocus();
    }

    private static class AddCommentService extends Service<EntryCommentModel3> {
        private String libraryId;
        private Entry entry;
        private String message;

        /**
         * The fields are set before restart so that the new task reads this library, entry and
         * message.
         */
        public void send(String libraryId, Entry entry, String message) {
            this.libraryId = libraryId;
            this.entry = entry;
            this.message = message;
            restart();
        }

        @Override
        protected Task<EntryCommentModel3> createTask() {
            return new Task<EntryCommentModel3>() {
                @Override
                protected EntryCommentModel3 call() throws Exception {
                    // Without an entry, the comment is sent under the "root" id.
                    String entryUUID = entry != null ? entry.getUUID() : "root";
                    long commentId = MementoAPI.GET.addComment(libraryId, entryUUID, AddCommentService.this.message);

                    // The server call returns only the id. The local model is filled from the sent
                    // text, the current user name and the current time, with edit time equal to
                    // create time.
                    EntryCommentModel3 comment = new EntryCommentModel3();
                    comment.createTime = new Date().getTime();
                    comment.editTime = comment.createTime;
                    comment.entryId = entryUUID;
                    comment.author = MementoAPI.GET.getUserName();
                    comment.message = AddCommentService.this.message;
                    comment.id = commentId;
                    // The new id is added to the library's read-comment ids and committed, so it
                    // is stored as already read.
                    Database.DB.getReadCommentIds(libraryId).add(commentId);
                    Database.DB.commit();
                    return comment;
                }
            };
        }
    }
}
