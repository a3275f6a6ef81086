/*
 * Checks that opening an entry by a comment whose entry has been deleted leaves the entries view
 * with nothing selected. The test stores two empty entries in a new library and loads the library
 * view from FXML on the FX thread. It waits until the controller's private entry list holds both
 * entries, then deletes the second one through the private delete method while a queued task
 * confirms the dialog. Finally it opens by a comment that points at the deleted id. The private
 * members are reached by reflection, so renaming them breaks this test.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LibraryControllerTest {

    /** A comment of an entry deleted from the end of the list opens without selecting anything. */
    @Test
    @SuppressWarnings("unchecked")
    void commentOfDeletedLastEntryOpensNothing() throws Throwable {
        MementoTestSupport.start(true);
        LibrariesCommentsCache.GET.init();
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate title = MementoTestSupport.template(library.getUuid(), "Title", "ft_string", 0);
        MementoTestSupport.storeFields(title);
        Entry.createEmpty(List.of(title), library.getUuid()).persist();
        Entry.createEmpty(List.of(title), library.getUuid()).persist();

        // A one-element array lets the lambda that runs on the FX thread hand the controller back
        // to the test thread.
        LibraryController[] controller = new LibraryController[1];
        MementoTestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(MementoApp.class.getResource("/views/library.fxml"), UIUtils.getStringResourceBundle());
            try {
                loader.load();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            controller[0] = loader.getController();
            controller[0].init(library, null);
        });
        Field entriesField = LibraryController.class.getDeclaredField("entries");
        entriesField.setAccessible(true);
        ObservableList<Entry> entries = (ObservableList<Entry>) entriesField.get(controller[0]);
        // Entries load in the background, so this polls up to 300 times at 100 ms, about 30
        // seconds. Between checks it runs an empty task on the FX thread so that list updates
        // queued there can land.
        for (int i = 0; i < 300 && entries.size() < 2; i++) {
            Thread.sleep(100);
            MementoTestSupport.onFx(() -> { });
        }
        assertEquals(2, entries.size());
        // Index 1 is the end of the list, which is the case this test covers.
        Entry last = entries.get(1);

        Method deleteEntry = LibraryController.class.getDeclaredMethod("deleteEntry", List.class);
        deleteEntry.setAccessible(true);
        // The confirming task is queued before the delete call so that it runs on the FX thread
        // after the confirmation dialog has been opened.
        MementoTestSupport.onFx(() -> {
            // confirms the deletion when its dialog shows
            Platform.runLater(() -> ((Button) Window.getWindows().stream()
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                    .findFirst().get().lookupButton(ButtonType.OK)).fire());
            try {
                deleteEntry.invoke(controller[0], List.of(last));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Exactly one entry remains, so the comment below points at an id the list no longer
        // holds.
        assertEquals(1, entries.size());
        EntryCommentModel3 comment = new EntryCommentModel3();
        // Only the entry id is filled in, because that is all the lookup needs to reach the
        // removed entry.
        comment.entryId = last.getUUID();

        MementoTestSupport.onFx(() -> controller[0].openViewEntryByComment(comment));
        Field view = LibraryController.class.getDeclaredField("entriesListView");
        view.setAccessible(true);
        // An empty selection value means the view selected no entry for the missing id.
        assertNull(((IEntriesView) view.get(controller[0])).getSelectedEntry().get());
    }
}
