/*
 * Shows a file-list field as one button per file, labelled with the file's name, which opens that
 * file when clicked. Before opening, the URI is resolved through FilesFieldControllerBase to a
 * file on disk: a file URI is swapped for a cloud URI when one exists, a cloud URI is mapped to a
 * local copy and downloaded if that copy is missing, and a local-storage URI is mapped into the
 * app's files directory. Edit mode puts a delete button beside each file button and adds a
 * "choose" button that opens a multi-select file chooser. Each chosen file goes through addFile,
 * which applies the server's size limit. The search index value and the table cells use the same
 * name and open logic.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;

public class FileFieldController extends FilesFieldControllerBase implements IIndexField {

    private final static Logger log = Logger.getLogger(FileFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.file";
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Each edit row is a horizontal box with 3px spacing that holds the view button followed
        // by a delete button.
        HBox hbox = new HBox(3d);
        hbox.setAlignment(Pos.CENTER_LEFT);
        Node viewNode = createCardViewNode(field, uri, parent, index);
        hbox.getChildren().add(viewNode);

        Button deleteButton = new Button("", new ImageView("/images/toolbar/delete-16.png"));
        deleteButton.getStyleClass().add("transparent-button");
        deleteButton.setOnAction(event -> deleteCardEditNode(parent, hbox));
        hbox.getChildren().add(deleteButton);
        // The URI is attached to the whole row, not to either button.
        hbox.setUserData(uri);

        // Giving the delete button ALWAYS horizontal grow lets it take up any spare width in the
        // row.
        HBox.setHgrow(deleteButton, Priority.ALWAYS);
        setEditWidth(field, hbox);
        return hbox;
    }

    @Override
    protected String getStringValue(URI uri) {
        return FilenameUtils.getName(getFilePath(uri));
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        Button button = new Button(FilenameUtils.getName(getFilePath(uri)), new ImageView("/images/toolbar/attach-16.png"));
        button.setAlignment(Pos.CENTER_LEFT);
        button.setOnAction(event -> opeFile(field, uri));
        return button;
    }

    /**
     * A file URI with no cloud counterpart matches neither branch below, so the click does
     * nothing. A cloud file whose local copy is missing is downloaded in the background and opened
     * once the download succeeds. A local-storage file that is missing from disk falls back to its
     * cloud URI, if one exists, through a second call.
     */
    private void opeFile(EntryField field, URI uri) {
        if (isFileUri(uri)) {
            URI cloudUri = getCloudUri(field, uri);
            if (cloudUri != null)
                uri = cloudUri;
        }
        if (isCloudUri(uri)) {
            CloudURL cloudURL = new CloudURL(uri);
            File file = getCloudFileLocalCopy(field, cloudURL);
            if (file.exists()) {
                openFile(file);
            } else {
                downloadFile(field, cloudURL, file);
            }
        } else if (isLocalStorageUri(uri)) {
            var storageFile = getFileByLocalStorageUri(uri);
            if (storageFile.exists())
                openFile(storageFile);
            else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null) {
                    opeFile(field, cloudUri);
                }
            }
        }
    }

    /**
     * Cloud and local-storage URIs are mapped to their real paths so that callers can take the
     * last name segment from them.
     */
    private String getFilePath(URI uri) {
        if (isCloudUri(uri))
            return new CloudURL(uri).path;
        else if (isLocalStorageUri(uri))
            return getFileByLocalStorageUri(uri).getPath();

        return uri.getPath();
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button choiceFileButton = new Button(CommonStrings.getString("choose"));
        choiceFileButton.setOnAction(event -> openChoiceFileDialog(field, parent));
        choiceFileButton.setMinWidth(110d);
        return choiceFileButton;
    }

    private void openChoiceFileDialog(EntryField field, Pane parent) {
        List<File> selectedFiles = openChoiceFileDialog(parent);
        // The chosen files are added to the inner pane that holds the file rows, not to the outer
        // parent.
        Pane childPane = findChildContainer(parent);
        for (File file : selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    /**
     * A cancelled dialog gives null, which is turned into an empty list, so callers can loop over
     * the result without a null check. The dialog starts in the user's home directory.
     */
    protected List<File> openChoiceFileDialog(Node parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("file.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        customizeFileChooser(fileChooser);

        List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        return ListUtils.emptyIfNull(files);
    }

    /**
     * Hook called before the dialog is shown, so a subclass can add filters; it does nothing here.
     */
    protected void customizeFileChooser(FileChooser chooser) {

    }

    @Override
    public String getCode() {
        return "ft_file";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    /**
     * Every pair compares as equal, which matches isSorted returning false.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getIndexValue(EntryField field) {
        // File names are joined with single spaces, so a field holding a.pdf and b.txt is indexed
        // as "a.pdf b.txt".
        return getListURI(field).stream().map(u -> FilenameUtils.getName(getFilePath(u))).collect(Collectors.joining(" "));
    }

    @Override
    protected FileTableCell<com.ixvara.mementofx.db.models.Entry> createTableCell(FieldTemplate field) {
        return new FileTableCell<>(
                TextUtils.creteStringConverter(this::getStringValue),
                (entry, uri, anchor) -> {
                   // Looks up the row's field by the template's UUID so that opening works as it
                   // does on a card.
                   opeFile(entry.getField(field.getUuid()), uri);
                },
                cell -> openChoiceFileDialog(cell).stream().map(File::toURI).collect(Collectors.toList()));
    }
}
