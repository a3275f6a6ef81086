/*
 * Exports library entries to a CSV file. A save chooser picks the target file, then an FXML
 * options dialog shows a preview built from the first entry. If confirmed, the dialog's
 * ExportOptions drive an ExportEntriesService, whose progress appears in a ProgressLoggedDialog. A
 * failed export replaces the progress text with an error message.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.csv.ExportEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVExportDialog extends DialogFXMLBase<CSVExportDialog.ExportOptions, CSVExportDialogController>{


    /**
     * Carries the chosen CSV format, target file and per-column descriptors from the options
     * dialog to the export service.
     */
    public static class ExportOptions {
        private CSVFormat csvFormat;
        private File file;
        private List<CSVExportDialogController.ColumnExportDescriptor> descriptors;

        public ExportOptions(CSVFormat csvFormat, File file, List<CSVExportDialogController.ColumnExportDescriptor> descriptors) {
            this.csvFormat = csvFormat;
            this.file = file;
            this.descriptors = descriptors;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVExportDialogController.ColumnExportDescriptor> getDescriptors() {
            return descriptors;
        }
    }

    public CSVExportDialog(File file,LocalLibrary library, List<Entry> entries) {
        super("/views/csv_export_dialog.fxml");

        setTitle(CommonStrings.getString("export"));

        getController().init(library, file);
        // The preview uses the first entry, so the list must not be empty; an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        getController().setPreviewEntry(entries.get(0));

        // A custom button with OK_DONE data acts as the confirm action; the result converter
        // matches this exact instance.
        ButtonType exportButton = new ButtonType(CommonStrings.getString("export"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(exportButton, ButtonType.CANCEL);

        setResultConverter(param -> param == exportButton ? getController().getExportOptions() : null);
    }

    /**
     * Opens a save chooser starting in the user's home directory and filtered to *.csv files. It
     * returns null if the user cancels.
     */
    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export.save_file"));
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv")
        );

        return fileChooser.showSaveDialog(window);
    }

    /**
     * If the user cancels the file chooser, nothing else happens.
     */
    public static void open(Window window, LocalLibrary library, List<Entry> entries) {
        File file = selectCSVFile(window);
        if (file != null) {
            open(library, file, entries);
        }
    }

    /**
     * Runs the export only if the options dialog was confirmed. The progress dialog is shown
     * before the service starts, so its progress display is open when the service begins, and an
     * analytics event is recorded once the export has started.
     */
    private static void open(LocalLibrary library, File file, List<Entry> entries) {
        Optional<ExportOptions> exportOptions = new CSVExportDialog(file, library, entries).showAndWait();
        if (exportOptions.isPresent()){
            final ExportEntriesService exportService = new ExportEntriesService(exportOptions.get(), library, entries);

            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(exportService);
            progressDialog.setTitle(CommonStrings.getString("export"));

            // The progress text is bound while the service runs, and setting a bound property
            // throws. It is unbound first so the error message can replace it.
            exportService.setOnFailed(e -> {
                progressDialog.getController().textProperty().unbind();
                progressDialog.getController().textProperty().set(CommonStrings.getString("error") + " " + exportService.getException().getMessage());
            });


            progressDialog.show();

            exportService.start();
            MementoApp.app.gaEventHit("feature", "csv_export", null);
        }
    }

}
