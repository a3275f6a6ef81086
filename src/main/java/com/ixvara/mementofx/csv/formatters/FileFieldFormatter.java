/*
 * Gives file-field columns an options panel, loaded from FXML, where the user chooses whether to
 * export attached files and into which directory. The panel's controller is tied to the shared
 * options property: the checkbox, the path field and the directory chooser each replace the
 * options object through createOptions, which reads the current state of the controls. The
 * suggested directory is a "files" folder beside the CSV file chosen in the dialog.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

public class FileFieldFormatter implements IFieldFormatter<FileFieldFormatter.FileFieldFormatterOptions> {

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<FileFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        // The FXML must declare FileFieldFormatterOptionsController so its @FXML fields are
        // injected before init is called.
        FXMLLoaderHelper<FileFieldFormatterOptionsController> loader = new FXMLLoaderHelper<>("/views/file_field_formatter_options.fxml");

        // The dialog's file must be set before this node is built, because its parent folder gives
        // the default directory; a CSV at /out/data.csv suggests /out/files.
        loader.getController().init(options, controller.getFile().getParent()+ File.separator+"files");

        return loader.getLayout();
    }

    @Override
    public FileFieldFormatterOptions getDefaultFormatterOptions() {
        // Defaults: file export off and no directory, so init falls back to the suggested folder.
        return new FileFieldFormatterOptions(false, null);
    }

    public static class FileFieldFormatterOptionsController {
        @FXML
        CheckBox exportFilesCheckBox;
        @FXML
        TextField filepath;
        @FXML
        Button filepathButton;

        private SimpleObjectProperty<FileFieldFormatterOptions> options;

        /**
         * Fills the controls from the current options before adding listeners, so the initial fill
         * does not publish new options.
         */
        public void init(SimpleObjectProperty<FileFieldFormatterOptions> options, String defaultDir) {
            this.options = options;

            exportFilesCheckBox.setSelected(options.get().exportFiles);
            // A stored directory takes precedence over the default, and the path is shown even
            // while export is off.
            filepath.setText(options.get().exportDir != null ? options.get().exportDir : defaultDir);

            // The path field and button are enabled only while the checkbox is ticked; the button
            // follows the field's disabled state rather than the checkbox directly.
            filepath.disableProperty().bind(exportFilesCheckBox.selectedProperty().not());
            filepathButton.disableProperty().bind(filepath.disableProperty());

            // The checkbox, the directory chooser and the path field publish new options. Typing into the
            // path field updates them as the text changes.
            exportFilesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> options.set(createOptions()));
            filepath.textProperty().addListener((observable, oldValue, newValue) -> options.set(createOptions()));
        }

        /**
         * The directory is kept only while export is on; unticking stores null, but the path stays
         * in the text field and returns to the options when the box is ticked again.
         */
        private FileFieldFormatterOptions createOptions() {
            return new FileFieldFormatterOptions(exportFilesCheckBox.isSelected(),
                    exportFilesCheckBox.isSelected() ? filepath.getText() : null);
        }

        /**
         * Opens a directory chooser that starts at the typed path.
         */
        public void onClickFilepathButton(ActionEvent actionEvent) {
            DirectoryChooser dirChooser = new DirectoryChooser();

            dirChooser.setTitle(CommonStrings.getString("export.field.files.dir"));

            // The typed directory is created if missing so the chooser can open there; if it still
            // does not exist, the chooser starts in the user's home folder.
            File defaultDir = new File(filepath.getText());
            if (!defaultDir.exists()) {
                defaultDir.mkdirs();
            }

            dirChooser.setInitialDirectory(defaultDir.exists() ? defaultDir : new File(System.getProperty("user.home")));

            File dir = dirChooser.showDialog(filepath.getScene().getWindow());
            // Cancelling the chooser returns null and leaves the path unchanged.
            if (dir != null) {
                filepath.setText(dir.getPath());
                options.set(createOptions());
            }
        }
    }

    /**
     * Export settings for file fields; createOptions and the defaults set exportDir to null
     * whenever exportFiles is false.
     */
    public static class FileFieldFormatterOptions implements IFieldFormatterOptions {
        public boolean exportFiles;
        public String exportDir;

        public FileFieldFormatterOptions(boolean exportFiles, String exportDir) {
            this.exportFiles = exportFiles;
            this.exportDir = exportDir;
        }
    }
}
