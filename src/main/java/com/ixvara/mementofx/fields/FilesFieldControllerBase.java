/*
 * Shared logic for fields that store a list of file URIs. Files that are chosen or dropped start
 * as file: URIs. On save, customizeURIForSave copies each one that exists and isn't yet known as a
 * remote file into the app's per-library, per-template files directory and replaces it with an
 * "ms" local-storage URI. Opening, exporting and scripting resolve each stored URI in turn: a
 * cloud URI becomes a local copy in that same directory or a blob URL, and a local-storage URI
 * becomes a file under the files root. Downloads for opening run as a background Service with a
 * progress dialog, while the inner export downloads synchronously. The class also wires
 * drag-and-drop into the edit card and builds the table column, whose cells subclasses supply.
 */
package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MD5;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.FileFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.mozilla.javascript.Scriptable;

public abstract class FilesFieldControllerBase extends FieldControllerURIBase implements IImportedField {

    public static final String LOCAL_STORAGE_FILE_SCHEME = "ms";

    private final static Logger log = Logger.getLogger(ImageFieldController.class.getName());

    public static File getLocalFilesRootDir() {
        return new File(SystemUtils.getAppDir(), "files");
    }

    /**
     * The directory is created on first use; the result of mkdirs is not checked.
     */
    protected File getLocalFieldFilesDir(EntryField field) {
        File dir = new File(getLocalFilesRootDir().getPath() + File.separator +
                getLocalFieldFilesPathEndpoint(field, File.separator));
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Builds the two hash segments from the library UUID and the template UUID. The same code
     * serves disk paths (File.separator) and URIs ("/"), so both name the same folder. The hash
     * codes are ints and can be negative, so a segment may begin with "-".
     */
    private String getLocalFieldFilesPathEndpoint(EntryField field, String separator) {
        return String.valueOf(field.getTemplate().getLibUUID().hashCode()) + separator +
                String.valueOf(field.getTemplate().getUuid().hashCode());
    }

    /**
     * A file with the same name and identical content is reused, with no copy made. A name clash
     * with different content gets a numbered name such as report.1.pdf. The copy keeps the
     * source's modification date.
     */
    protected URI copyFileToLocalStorage(EntryField field, File file) throws IOException {
        File dir = getLocalFieldFilesDir(field);
        File destFile = new File(dir, file.getName());
        if (destFile.exists()) {
            if (FileUtils.contentEquals(file, destFile))
                return createLocalStorageUri(field, destFile);
            else
                destFile = getAlternativeFileName(dir, destFile.getName(), 1);
        }
        FileUtils.copyFile(file, destFile, true);
        return createLocalStorageUri(field, destFile);
    }

    @Override
    public URI customizeURIForSave(EntryField field, URI uri) {
        if (isFileUri(uri)) {
            var file = new File(uri.getPath());
            if (file.exists() && field.findRemoteFile(uri.getPath()) == null) {
                try {
                    return copyFileToLocalStorage(field, file);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Can't copy file " + uri.getPath() + " to local storage", e);
                }
            }
        }
        return uri;
    }

    protected URI createLocalStorageUri(EntryField field, File file) {
        // The file name is escaped as a single path segment, so "my file.pdf" becomes
        // my%20file.pdf. URI.getPath decodes it again when the URI is resolved.
        return URI.create(LOCAL_STORAGE_FILE_SCHEME + ":///" +
                getLocalFieldFilesPathEndpoint(field, "/") + "/" +
                UrlEscapers.urlPathSegmentEscaper().escape(file.getName()));
    }

    protected boolean isFileUri(URI uri) {
        return StringUtils.equals(uri.getScheme(), "file");
    }

    protected boolean isLocalStorageUri(URI uri) {
        return StringUtils.equals(uri.getScheme(), LOCAL_STORAGE_FILE_SCHEME);
    }

    /**
     * The decoded URI path, which starts with "/", is appended to the files root, reversing
     * createLocalStorageUri.
     */
    protected File getFileByLocalStorageUri(URI uri) {
        return new File(getLocalFilesRootDir().getPath() +
                    File.separator + uri.getPath());
    }

    /**
     * Cloud copies land in the field's own directory under the last segment of the cloud path.
     */
    protected File getCloudFileLocalCopy(EntryField field, CloudURL cloudURL) {
        return new File(getLocalFieldFilesDir(field), FilenameUtils.getName(cloudURL.path));
    }

    /**
     * Tries index 1, 2, … in turn; for example, with report.1.pdf already present, report.pdf gets
     * report.2.pdf.
     */
    private File getAlternativeFileName(File dir, String originalFileName, int index) {
        String newFileName = FilenameUtils.removeExtension(originalFileName) + "." + index +
                "." + FilenameUtils.getExtension(originalFileName);
        File fileDest = new File(dir, newFileName);
        if (fileDest.exists())
            return getAlternativeFileName(dir, originalFileName, index + 1);
        return fileDest;
    }

    /**
     * Only local-storage files still on disk are described. Each is keyed by its URI path and
     * carries its MD5 checksum and byte length. Other URIs are skipped.
     */
    public List<FieldValueModel3.LocalFileModel3> createLocalFileModels(EntryField field) {
        return getListURI(field).stream().filter(u -> isLocalStorageUri(u) &&
                getFileByLocalStorageUri(u).exists()).map(u -> {
            FieldValueModel3.LocalFileModel3 lf = new FieldValueModel3.LocalFileModel3(u.getPath());
            File file = getFileByLocalStorageUri(u);
            lf.prepare(MD5.getInstance().md5sum(file), file.length());
            return lf;
        }).collect(Collectors.toList());
    }

    /**
     * If the desktop can't open the file, it is selected in Explorer on Windows; on other systems
     * nothing more happens.
     */
    protected void openFile(File file) {
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            tryShowFileInExplorer(file);
        }
    }

    private void tryShowFileInExplorer(File file) {
        try {
            // Any failure here is ignored, so opening a file never throws.
            if (System.getProperty("os.name").startsWith("Windows"))
                Runtime.getRuntime().exec("explorer.exe /select," + file.getPath());
        } catch (Exception e) {

        }
    }

    protected void downloadFile(EntryField field, CloudURL cloudURL, File toFile) {
        // The blob URL is built from the cloud URL and the library UUID of the field's template.
        downloadFile(cloudURL.getBlobURL(field.getTemplate().getLibUUID()), cloudURL.getSize(), toFile);
    }

    /**
     * The body is copied in 1024-byte chunks, and after each chunk the progress and the "read /
     * expected size" text are updated. The displayed total comes from the size argument, while the
     * progress bar uses the response's content length. Cancelling stops the loop and then deletes
     * the partly written file.
     */
    protected void downloadFile(String fileUrl, long size, File toFile) {
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        updateMessage(CommonStrings.getString("please_wait"));

                        OkHttpClient client = HttpClientHelper.okClient;
                        final Response response = client.newCall(new Request.Builder().url(fileUrl).build()).execute();
                        if (response.isSuccessful()) {
                            long contentLength = response.body().contentLength();
                            try (BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
                                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile), 1024)) {
                                byte[] data = new byte[1024];
                                int read, totalRead = 0;
                                while ((read = bis.read(data, 0, 1024)) > 0 && !isCancelled()) {
                                    totalRead += read;
                                    bos.write(data, 0, read);
                                    updateProgress(totalRead, contentLength);
                                    updateMessage(FileUtils.byteCountToDisplaySize(totalRead) + " / " + FileUtils.byteCountToDisplaySize(size));
                                }
                            }
                            if (isCancelled())
                                toFile.delete();
                        }
                        return null;
                    }
                };
            }
        };
        // Handlers are set before start, so closing the dialog cancels the service and a
        // successful run opens the downloaded file.
        ProgressDialog progress = new ProgressDialog(service);
        progress.setTitle(CommonStrings.getString("file.downloading"));
        progress.setHeaderText(toFile.getName());
        progress.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        progress.setOnCloseRequest(e -> service.cancel());
        service.setOnSucceeded(e -> openFile(toFile));
        service.start();
    }

    protected void showBigFileLimitDialog(File file, long maxFileLength) {
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.WARNING, file.getName());
        // The message gets two arguments: the file name with its size, then the size limit.
        alert.setContentText(String.format(CommonStrings.getString("file.max_size_limit_message"),
                file.getName() + " (" + FileUtils.byteCountToDisplaySize(file.length()) + ")",
                FileUtils.byteCountToDisplaySize(maxFileLength)));
        alert.showAndWait();
    }

    protected void addFile(EntryField field, Pane childPane, File file) {
        // Files larger than the server profile's single-file limit are rejected with a warning and
        // are not added to the card.
        if (file.length() >  MementoApp.app.getMementoServerProfile().maxOneFileSize) {
            showBigFileLimitDialog(file, MementoApp.app.getMementoServerProfile().maxOneFileSize);
            return;
        }
        addFileToChildPane(field, childPane, file);
    }

    protected void addFileToChildPane(EntryField field, Pane childPane, File file) {
        ObservableList<Node> nodes = getChildContainerNodes(childPane);
        // The current child count is used as the index, so the new row goes at the end.
        Node node = createCardEditNode(field, file.toURI(), childPane, nodes.size());
        nodes.add(node);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Node node = super.createCardEdit(field, parent);
        optionFilesDrag(field, node);
        return node;
    }

    /**
     * During a drag, a link transfer is accepted only when the dragboard has files that
     * isFilesSupported allows. On drop, every file is passed to addFile. The drop is reported as
     * complete whenever files were present, even if some were rejected for size.
     */
    private void optionFilesDrag(EntryField field, Node node) {
        node.setOnDragOver(event -> {
            final Dragboard db = event.getDragboard();
            if (db.hasFiles() && isFilesSupported(db.getFiles())) {
                event.acceptTransferModes(TransferMode.LINK);
            } else {
                event.consume();
            }
        });
        node.setOnDragDropped(event -> {
            final Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                success = true;
                for (File file : db.getFiles()) {
                    addFile(field, findChildContainer(node), file);
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });
    }

    /**
     * Hook for subclasses that accept only some files; here every list is accepted.
     */
    protected boolean isFilesSupported(List<File> files) {
        return true;
    }

    protected String getFileContentType(File file) {
        try {
            // Returns null when probing fails, and the probe itself may also return null for
            // unknown types.
            return Files.probeContentType(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public IFieldExporter getExporter() {
        // Export joins one value per URI with commas, as given by getCloudExportValue.
        return (field, options) -> ((FilesFieldControllerBase)field.getController()).getListURI(field).stream()
                .map(uri -> getCloudExportValue(field, uri))
                .collect(Collectors.joining(","));
    }

    /**
     * Priority order: a cloud URI gives its blob URL. A URI whose path matches a remote file
     * record gives that record's blob URL. A local-storage URI gives a blob URL if the database
     * has an uploaded file id for its local path, and the local path otherwise. Any other URI
     * gives its own string.
     */
    public String getCloudExportValue(EntryField field, URI uri) {
        if (isCloudUri(uri)) {
            return new CloudURL(uri).getBlobURL(field.getLibUUID());
        } else {
            FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
            if (rf != null) {
                return new CloudURL(rf).getBlobURL(field.getLibUUID());
            } else if (isLocalStorageUri(uri)) {
                File localFile = getFileByLocalStorageUri(uri);
                Long cloudFileId = Database.DB.uploadedFilesIds(field.getLibUUID(), field.getNumber()).get(localFile.getPath());
                return cloudFileId != null ? new CloudURL(localFile.getPath(), cloudFileId).getBlobURL(field.getLibUUID()) : localFile.getPath();
            } else {
                return uri.toString();
            }
        }
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts see the same strings as the export, wrapped in a scriptable list.
        return new ScriptableList(scope, getListURI(field).stream()
                .map(uri -> getCloudExportValue(field, uri))
                .collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new FileFieldParser();
    }

    /**
     * Turns an IOException into a logged warning and a null result, which the inner exporter
     * filters out.
     */
    private URI getLocalCopyURISafe(EntryField field, URI uri) {
        try {
            return getLocalCopyURI(field, uri);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't get local copy uri for  " + uri.toString(), e);
        }
        return null;
    }

    /**
     * Follows the same resolution as opening a file, but downloads synchronously. A file URI with
     * no cloud counterpart is returned as-is only if it exists, and otherwise ends in null. A
     * failed download deletes the partial file and returns null. A missing local-storage file
     * falls back to its cloud URI through a second call.
     */
    public URI getLocalCopyURI(EntryField field, URI uri) throws IOException {
        if (isFileUri(uri)) {
            URI cloudUri = getCloudUri(field, uri);
            if (cloudUri != null)
                uri = cloudUri;
            else if (new File(uri.getPath()).exists())
                return uri;
        }
        if (isCloudUri(uri)) {
            CloudURL cloudURL = new CloudURL(uri);
            File file = getCloudFileLocalCopy(field, cloudURL);
            if (!file.exists()) {
                //download
                String cloudURLBlobURL = cloudURL.getBlobURL(field.getTemplate().getLibUUID());
                try {
                    log.log(Level.INFO, "Begin download cloud file from " + cloudURLBlobURL + " to " + file.getPath());
                    FileUtils.copyURLToFile(new URL(cloudURLBlobURL), file);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Can't download file from " + cloudURLBlobURL, e);
                    FileUtils.deleteQuietly(file);
                    return null;
                }
            }

            return file.toURI();
        } else if (isLocalStorageUri(uri)) {
            File storageFile = getFileByLocalStorageUri(uri);
            if (storageFile.exists())
                return storageFile.toURI();
            else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null) {
                    return getLocalCopyURI(field, cloudUri);
                }
            }
        }
        return null;
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Each URI is turned into a local file URI, and URIs that can't be resolved are dropped
        // before the rest are joined with commas.
        return (field, options) -> ((FilesFieldControllerBase)field.getController()).getListURI(field).stream()
                .map(uri -> getLocalCopyURISafe(field, uri))
                .filter(Objects::nonNull)
                .map(URI::toString)
                .collect(Collectors.joining(","));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        Pane childPane = findChildContainer(node);
        childPane.getChildren().clear();
        if (value instanceof String) {
            if (value.toString().contains(",")) {
                Arrays.stream(value.toString().split(",")).forEach(s -> childPane.getChildren().add(createCardEditNode(field, s.trim(), childPane)));
            } else {
                childPane.getChildren().add(createCardEditNode(field, value.toString(), childPane));
            }
        }
    }

    protected Node createCardEditNode(EntryField field, String encodedContent, Pane childPane) {
        // The new row's index is the current number of children.
        return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        var column = new FieldTableColumn<List<URI>>(field);
        // The cell value is the list of URIs of the row's field, looked up by the template UUID.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getListURI(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> {
            return createTableCell(field);
        });

        // On commit, each URI goes through customizeURIForSave before it is saved, so files edited
        // in the table are copied into local storage just as they are from the card.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,
                (uris, inst) -> saveURI(inst, uris.stream().map(u -> customizeURIForSave(inst, u)))));

        return column;
    }

    /**
     * Subclasses supply the cell that shows, opens and chooses files for a row.
     */
    protected abstract FileTableCell<com.ixvara.mementofx.db.models.Entry> createTableCell(FieldTemplate field);

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportPrefill() {
        return false;
    }
}
