/*
 * Exercises CSV import and export through their dialogs and background services against a database
 * set up once for the class. Each test makes a library and field templates, writes a CSV file into
 * a temporary directory, and builds the import or export dialog on the FX thread. confirm takes
 * the settings the dialog would return for OK, and those settings are passed to
 * ImportEntriesService or ExportEntriesService, which runService runs. Results are checked by
 * rebuilding entries from the database through stored, or by reading the exported file.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvara.mementofx.MementoTestSupport.onFx;
import static com.ixvara.mementofx.MementoTestSupport.runService;
import static com.ixvara.mementofx.MementoTestSupport.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CSVImportExportTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once for all tests, so they share one database; each test makes its own library so
        // their entries stay apart.
        MementoTestSupport.start(true);
    }

    /**
     * The dialog's result for its OK button, read after the deferred preset selection has run.
     */
    private static <R> R confirm(Dialog<R> dialog) throws Throwable {
        Object[] result = new Object[1];
        // The result converter is called with the dialog's OK_DONE button type, giving the same
        // value as pressing OK without showing the dialog; findFirst().get() throws if the dialog
        // has no such button.
        onFx(() -> result[0] = dialog.getResultConverter().call(dialog.getDialogPane().getButtonTypes().stream()
                .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().get()));
        return (R) result[0];
    }

    private static List<Entry> stored(LocalLibrary library) {
        // Rebuilds entries from the models stored under the library, using its current field
        // templates, so what is checked is what the database holds.
        return ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
    }

    @Test
    void importedFileExportsAgain(@TempDir Path dir) throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        MementoTestSupport.storeFields(template(library.getUuid(), "Name", "ft_string", 0),
                template(library.getUuid(), "Count", "ft_int", 1));
        File in = dir.resolve("in.csv").toFile();
        // The header row and CRLF line endings are part of the expected export, because the file
        // written at the end must equal this text exactly.
        String csv = "Name,Count\r\nAlpha,3\r\nBeta,5\r\n";
        Files.writeString(in.toPath(), csv);

        CSVImportDialog[] importDialog = new CSVImportDialog[1];
        onFx(() -> importDialog[0] = new CSVImportDialog(in, library));
        runService(new ImportEntriesService(library, confirm(importDialog[0])));

        List<Entry> entries = stored(library);
        // Sorting by Name makes the order independent of how the database returns entries, and the
        // same sorted list goes to the export, so rows come out as Alpha then Beta, as in the
        // input.
        entries.sort(Comparator.comparing(e -> e.getFieldByName("Name").getStringValue()));
        assertEquals("Alpha 3, Beta 5", entries.stream().map(e -> e.getFieldByName("Name").getStringValue()
                + " " + e.getFieldByName("Count").getStringValue()).collect(Collectors.joining(", ")));

        File out = dir.resolve("out.csv").toFile();
        CSVExportDialog[] exportDialog = new CSVExportDialog[1];
        onFx(() -> exportDialog[0] = new CSVExportDialog(out, library, entries));
        runService(new ExportEntriesService(confirm(exportDialog[0]), library, entries));
        assertEquals(csv, Files.readString(out.toPath()));
    }

    @Test
    void rowsBeforeStartLineAndUnparsableRowsAreSkipped(@TempDir Path dir) throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        MementoTestSupport.storeFields(template(library.getUuid(), "Count", "ft_int", 0));
        File in = dir.resolve("in.csv").toFile();
        // Only Count has a template, so the Extra column has no field to land in; the data rows
        // are x,1, y,abc and z,5.
        Files.writeString(in.toPath(), "Extra,Count\nx,1\ny,abc\nz,5\n");

        CSVImportDialog[] dialog = new CSVImportDialog[1];
        onFx(() -> dialog[0] = new CSVImportDialog(in, library));
        // The start line is set on the FX thread before confirm, so the settings read from the
        // dialog include it.
        onFx(() -> dialog[0].getController().startLine.setText("2"));
        ImportEntriesService service = new ImportEntriesService(library, confirm(dialog[0]));
        runService(service);

        String[] message = new String[1];
        onFx(() -> message[0] = service.getMessage());
        assertTrue(message[0].contains("Row 2 Skipped, Count abc is not a number"), message[0]);
        assertTrue(message[0].endsWith("Processed: 2\nImported: 1\nErrors: 1\n"), message[0]);
        // Only z,5 was imported, so the single stored entry has Count 5.
        assertEquals("5", stored(library).get(0).getFieldByName("Count").getStringValue());
    }

    @Test
    void choiceValuesSplitAtTheDividerAsWritten(@TempDir Path dir) throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate tags = template(library.getUuid(), "Tags", "ft_multy_str_list", 0);
        ChoiceItems items = new ChoiceItems();
        items.create("red");
        items.create("blue");
        ((MultiChoiceFieldController) tags.getController()).saveItems(tags, items.list(), false, false);
        MementoTestSupport.storeFields(tags);
        File in = dir.resolve("in.csv").toFile();
        Files.writeString(in.toPath(), "Tags\r\nred|blue\r\n");

        CSVImportDialog[] dialog = new CSVImportDialog[1];
        onFx(() -> dialog[0] = new CSVImportDialog(in, library));
        onFx(() -> {
            // Selecting the first row shows the formatter options for Tags, and every text field
            // in that pane gets | as divider, so red|blue splits into two items, read back as red,
            // blue.
            dialog[0].getController().fieldsTable.getSelectionModel().select(0);
            dialog[0].getController().fieldFormatterOptions.lookupAll(".text-field")
                    .forEach(divider -> ((TextField) divider).setText("|"));
        });
        runService(new ImportEntriesService(library, confirm(dialog[0])));

        assertEquals("red, blue", stored(library).get(0).getFieldByName("Tags").getStringValue());
    }
}
