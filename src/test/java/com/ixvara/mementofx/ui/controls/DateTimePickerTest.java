/*
 * Checks that a date-time field keeps the value its DateTimePicker shows when the value is saved.
 * The first test goes through the full entry window and reads the stored entry back. The second
 * uses the card editor and checks that unparseable text keeps the value and that empty text clears
 * it. setUp runs once and builds the shared state: one library, its single "When" field of type
 * ft_date_time, a form page that lists that field, and the field's controller. Both tests use this
 * state, and both do their UI work inside MementoTestSupport.onFx.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.stages.EditEntryStage;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DateTimePickerTest {
    /**
     * Expected stored value, derived from the first test's steps: the typed text gives 14 March
     * 2025 15:30, then setValue moves the day to 20 March and the time 15:30 stays, giving
     * 2025-03-20T15:30.
     */
    private static final LocalDateTime PICKED = LocalDateTime.of(2025, 3, 20, 15, 30);

    private static LocalLibrary library;
    private static FieldTemplate when;
    private static DateTimeFieldController controller;

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
        library = MementoTestSupport.library();
        // The last argument 0 matches the List.of(0) the default page gets below, so the two must
        // stay equal for the field to appear on the form.
        when = MementoTestSupport.template(library.getUuid(), "When", "ft_date_time", 0);
        // Puts the field's model into the library's field map in Database.DB, keyed by the
        // template's UUID.
        Database.DB.fields(library.getUuid()).put(when.getUuid(), when.createModel());
        // The form's page lists the field, as the library's field editor saves it.
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(0)));
        // The page layout goes into the library options as a JSON string and is persisted before
        // any window opens, so EditEntryStage finds it.
        library.getOptions().mEntryPages = pages.toJsonString();
        library.persist();
        // This cast holds because the template was created with the ft_date_time type; both tests
        // share this one controller.
        controller = (DateTimeFieldController) when.getController();
    }

    @Test
    void dateTimePickedInTheEntryFormIsSaved() throws Throwable {
        // The entry is not persisted here; only the save button stores it, which the read-back
        // below then proves.
        Entry entry = Entry.createEmpty(List.of(when), library.getUuid());
        // Count 1, released once by the WINDOW_HIDDEN handler when saving closes the window.
        CountDownLatch saved = new CountDownLatch(1);
        MementoTestSupport.onFx(() -> {
            EditEntryStage stage = new EditEntryStage(library, entry);
            // Saving checks uniqueness in the background and closes the window when done.
            stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> saved.countDown());
            stage.show();
            // The node the form built for the entry's "When" field.
            DateTimePicker picker = (DateTimePicker) stage.getEntryLayoutBuilder().getFieldNode(entry.getFieldByName("When"));
            // The time is typed, then another day is clicked in the calendar.
            picker.getEditor().setText("3/14/2025, 3:30 PM");
            // commitValue makes the typed text the picker's value, so the time 15:30 is set before
            // setValue changes only the day.
            picker.commitValue();
            picker.setValue(LocalDate.of(2025, 3, 20));
            ((Button) stage.getScene().getRoot().lookup("#saveButton")).fire();
        });
        // Waits at most 10 seconds; a false result means the window never closed and fails the
        // test.
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        // Reads the entry back through ModelUtils rather than using the in-memory object, so the
        // assert checks what was saved.
        Entry stored = ModelUtils.getEntry(library.getUuid(), entry.getUUID(), List.of(when));
        assertEquals(PICKED, controller.getLocalDateTime(stored.getFieldByName("When")));
    }

    @Test
    void textThatDoesNotParseKeepsTheValueAndAnEmptyEditorSavesNoDate() throws Throwable {
        EntryField field = Entry.createEmpty(List.of(when), library.getUuid()).getFieldByName("When");
        // Seeds the field with PICKED, so the next steps can show whether bad text leaves it
        // alone.
        controller.saveDateValue(field, java.sql.Timestamp.valueOf(PICKED));
        MementoTestSupport.onFx(() -> {
            DateTimePicker picker = (DateTimePicker) controller.createCardEdit(field, new Pane());
            // Text with a date but no parseable time; after commit and save the stored value must
            // still equal PICKED.
            picker.getEditor().setText("3/14/2025 at teatime");
            picker.commitValue();
            controller.saveCardEdit(picker, field);
            assertEquals(PICKED, controller.getLocalDateTime(field));

            // An empty editor, committed and saved, must leave the field with no date at all,
            // checked after onFx returns.
            picker.getEditor().setText("");
            picker.commitValue();
            controller.saveCardEdit(picker, field);
        });
        assertNull(controller.getDateValue(field));
    }
}
