/*
 * Imports CSV rows into a library. A file chooser picks the source, and an FXML dialog maps
 * columns to fields and sets the format and starting line. If confirmed, the resulting
 * ImportOptions drive an ImportEntriesService, whose progress appears in a ProgressLoggedDialog.
 * The caller's handler runs when the import succeeds.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.ImportEntriesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVImportDialog extends DialogFXMLBase<CSVImportDialog.ImportOptions, CSVImportDialogController> {

    /**
     * Carries the file, CSV format, first line to read and column mappings from the dialog to the
     * import service.
     */
    public static class ImportOptions {
        private CSVFormat csvFormat;
        private File file;
        private List<CSVImportDialogController.ColumnImportDescriptor> descriptors;
        private int beginLine;

        public ImportOptions(File file, CSVFormat csvFormat, int beginLine, List<CSVImportDialogController.ColumnImportDescriptor> descriptors) {
            this.file = file;
            this.csvFormat = csvFormat;
            // Only descriptors whose isHaveField is true are kept, so columns without a field
            // mapping are left out of the import.
            this.descriptors = descriptors.stream().filter(CSVImportDialogController.ColumnImportDescriptor::isHaveField).collect(Collectors.toList());
            this.beginLine = beginLine;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVImportDialogController.ColumnImportDescriptor> getDescriptors() {
            return descriptors;
        }

        /**
         * Returns the column descriptors whose target is a FieldAttributeTemplate wrapping the
         * given template, matched by template UUID rather than by object identity. Descriptors
         * mapped to plain fields are filtered out.
         */
        public List<CSVImportDialogController.ColumnImportDescriptor> getAttributesDescriptions(FieldTemplate template) {
            return descriptors.stream()
                    .filter(d -> d.templateProperty().get() instanceof LinkToEntryFieldController.FieldAttributeTemplate)
                    .filter(d -> ((LinkToEntryFieldController.FieldAttributeTemplate)d.templateProperty().get()).getTemplate().getUuid().equals(template.getUuid()))
                    .collect(Collectors.toList());
        }

        public int getBeginLine() {
            return beginLine;
        }
    }


    public CSVImportDialog(File file, LocalLibrary library) {
        super("/views/csv_import_dialog.fxml");

        setTitle(CommonStrings.getString("import"));

        getController().init(library, file);

        ButtonType importButton = new ButtonType(CommonStrings.getString("import"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(importButton, ButtonType.CANCEL);

        // Adds a help button on the left side of the button bar, pointing to the
        // importing-exporting-data topic.
        UIUtils.createHelpButton(this, "importing-exporting-data", ButtonBar.ButtonData.LEFT);

        // Only the custom import button yields options; Cancel yields null.
        setResultConverter(param -> param == importButton ? getController().getImportOptions() : null);
    }


    /**
     * Unlike the export chooser, this one sets no extension filter, so any file can be picked. It
     * returns null on cancel.
     */
    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import.open_file"));
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );

        return fileChooser.showOpenDialog(window);
    }

    /**
     * A cancelled file choice ends the flow with no dialog shown.
     */
    public static void open(Window window, LocalLibrary library, EventHandler<WorkerStateEvent> importCallback) {
        File file = selectCSVFile(window);
        if (file != null) {
            open(library, file, importCallback);
        }
    }

    /**
     * Builds and starts the import only when the options dialog was confirmed. No failure handler
     * is set here; the caller's callback is attached as the success handler before the service
     * starts.
     */
    private static void open(LocalLibrary library, File file, EventHandler<WorkerStateEvent> importCallback) {
        Optional<ImportOptions> importOptions = new CSVImportDialog(file, library).showAndWait();
        if (importOptions.isPresent()){
            final ImportEntriesService importService = new ImportEntriesService(library, importOptions.get());

            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(importService);
            progressDialog.setTitle(CommonStrings.getString("import"));

            progressDialog.show();
            importService.setOnSucceeded(importCallback);
            importService.start();
            MementoApp.app.gaEventHit("feature", "csv_import", null);
        }
    }

}
