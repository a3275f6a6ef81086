/*
 * Supplies the image field type: it builds card views, edit views and table cells for a field that
 * holds a list of image URIs, each with an optional caption. Display URLs come from
 * getDisplayImageURL, which resolves cloud, file and local-storage URIs, sometimes to a cloud URL,
 * and passes a size pattern when a scaled copy is wanted. The template's JSON options set the
 * orientation: horizontal fields page through their images, vertical ones lay them out in a
 * wrapping flow. Captions live as labels inside each image node while editing. saveCardEdit
 * collects them into attributes keyed by position, and getIndexValue reads them back for the
 * search index.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.InsertImageByURLDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.ImageReportFormatter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.controls.ImagePaginatorPane;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.ui.table.ImageTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.collections4.ListUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class ImageFieldController extends FilesFieldControllerBase implements IIndexField {
    private static final Logger log = Logger.getLogger(ImageFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.image";
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        boolean horizontal = isHorizontal(field);
        List<URI> uris = getListURI(field);

        // Paging is used only for horizontal fields with two or more images. A single image, or
        // any vertical field, falls back to the base card layout.
        if (horizontal && uris.size() > 1) {
            Pagination pagination = new Pagination(uris.size());
            pagination.getStyleClass().add("image-pagination");
            // The page factory builds each page lazily from its index, so the index also selects
            // the matching caption.
            pagination.setPageFactory(index -> createCardViewNode(field, uris.get(index), parent, index));
            return pagination;
        }

        return super.createCardView(field, parent);
    }

    private boolean isHorizontal(EntryField field) {
        return getImageJsonOptions(field.getTemplate()).orientation == ImageJsonOption.HORIZONTAL;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        // The card view asks for twice this width: 383 gives a request width of 766 and an image
        // fit width of 373.
        int size = 383;
        return createImageViewNode(field, uri, index, size);
    }

    @NotNull
    private Node createImageViewNode(EntryField field, URI uri, int index, int size) {
        // The size pattern is double the display width, so on high-density screens the scaled-down
        // result stays sharp. With size 263 the pattern is "526".
        String imageURL = getDisplayImageURL(String.valueOf(size  *2), field, uri);
        VBox imagePane = new VBox();
        imagePane.setFillWidth(true);
        imagePane.setPrefWidth(size);

        ImageView imageView = new ImageView();
        // Ten pixels less than the pane width leaves a margin, so the image never forces the pane
        // wider than its preferred width.
        imageView.setFitWidth(size - 10);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(false);

        if (isHorizontal(field)) {
            imagePane.setAlignment(Pos.CENTER);
        }

        // Loading runs asynchronously. On failure, the listener replaces the image view with an
        // error message and keeps any caption.
        ImageLoader.getInstance().displayImage(imageURL, imageView, new ImageSize(size * 2, 0), createImageLoadingListener(imagePane));
        imagePane.getChildren().add(imageView);

        // A null size pattern yields the unscaled URL, and the double-click handler opens the
        // image at full size from it.
        String fullImageURL = getDisplayImageURL(null, field, uri);
        imageView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                if (event.getClickCount() == 2) {
                    showFullImage(fullImageURL);
                }
            }
        });

        // The caption is looked up by the image's position in the field, so it depends on the URI
        // order and the stored caption keys agreeing.
        String caption = getImageCaptions((ImageFieldAttributes) field.getAttribute(), index);
        if (!CommonUtils.isEmpty(caption)) {
            imagePane.getChildren().add(createCaptionLabel(caption));
        }

        return imagePane;
    }

    private Node createCaptionLabel(String caption) {
        Label label = new Label(caption);
        label.setId("image_caption_label");
        label.setWrapText(true);
        label.setStyle("-fx-font-size:14;");
        label.setPrefWidth(263);
        return label;
    }

    private String getImageCaptions(ImageFieldAttributes attr, int index) {
        // A field with no attributes, or a position with no stored caption, gives null, and no
        // caption label is then added.
        return attr != null ? attr.captions.get(index) : null;
    }

    @SuppressWarnings("Duplicates")
    private ImageLoadingListener createImageLoadingListener(VBox imagePane){
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
                // The failure callback changes the scene graph, so the change is queued onto the
                // JavaFX application thread.
                Platform.runLater(() -> {
                    Label label = new Label(imageUri + "\n" + failReason.getType().name());
                    label.setGraphic(new ImageView("/images/ui/load_image_error.png"));
                    label.setWrapText(true);

                    HBox errorMessageNode = new HBox(label);
                    // The failed view is removed and the error node is inserted at index 0, so it
                    // takes the image's place above any caption label.
                    imagePane.getChildren().remove(view);
                    imagePane.getChildren().add(0, errorMessageNode);
                });
            }
        };
    }

    private boolean isRemoteImage(String url) {
        return url.startsWith("http:") || url.startsWith("https:");
    }

    private void showFullImage(String url) {
        System.out.println("image " + url);
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);

        // Remote images are cached under an "original" folder in the image loader's disk cache, so
        // a repeat double-click opens the local copy instead of downloading again.
        if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
            File originalDir = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "original");
            if (!originalDir.exists()) {originalDir.mkdirs();}
            // The cache name is the MD5-based name of the full URL plus ".jpg", so two different
            // URLs map to different files whatever the real image format is.
            File cacheFile = new File(originalDir, new Md5FileNameGenerator().generate(url) + ".jpg");
            if (cacheFile.exists()) {
                openFile(cacheFile);
            } else {
                downloadFile(url, 0, cacheFile);
            }
        } else if (scheme == ImageDownloader.Scheme.FILE) {
            // For file URLs the scheme prefix is cropped to get a plain path. Any other scheme
            // does nothing.
            openFile(new File(ImageDownloader.Scheme.FILE.crop(url)));
        }
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Edit nodes use the smaller 263 width, with 526 as the size pattern and 253 as the fit
        // width. They get the same caption handling as card nodes.
        Pane imagePane = (Pane) createImageViewNode(field, uri, index, 263);
        // The node keeps its URI as user data, so it still carries which image it shows after
        // being reordered or wrapped in a container.
        imagePane.setUserData(uri);
        addContextMenu(parent, imagePane);
        return imagePane;
    }

    @Override
    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        // A paginator keeps its image nodes in its own page list rather than in its children, so
        // edit and save code must read them from there.
        return childContainer instanceof ImagePaginatorPane ?
                ((ImagePaginatorPane) childContainer).getPageNodesList() : super.getChildContainerNodes(childContainer);
    }

    @Override
    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = super.createEditContextMenu(parent, editNode);

        MenuItem captionItem = new MenuItem(CommonStrings.getString("image.caption") + "...");
        captionItem.setOnAction(event -> editImageCaption(editNode));
        // The caption entry is inserted at position 0, above the items from the base menu.
        contextMenu.getItems().add(0, captionItem);

        return contextMenu;
    }

    @SuppressWarnings("Duplicates")
    private void editImageCaption(Node editNode) {
        // The caption label is found by the id set in createCaptionLabel. saveCardEdit uses the
        // same id, so renaming it breaks both editing and saving.
        Label captionLabel = (Label) editNode.lookup("#image_caption_label");
        TextInputDialog dialog = new TextInputDialog(captionLabel != null ? captionLabel.getText() : "");
        dialog.setGraphic(null);
        dialog.setTitle(CommonStrings.getString("image.caption"));
        dialog.setContentText(CommonStrings.getString("image.caption"));
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefWidth(300);

        Optional<String> result = dialog.showAndWait();
        // Cancelling the dialog leaves the caption untouched. Confirming with empty text still
        // stores an empty caption.
        if (!result.isPresent()) {return;}

        if (captionLabel == null) {
            ((Pane)editNode).getChildren().add(createCaptionLabel(result.get()));
        } else {
            captionLabel.setText(result.get());
        }
    }

    @Override
    protected Pane createCardEditChildContainerInt(EntryField field) {
        if (isHorizontal(field)) {
            return new ImagePaginatorPane();
        } else {
            FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            // The flow wraps at the field's default edit width, so thumbnails fill rows of that
            // width before starting a new row.
            pane.setPrefWrapLength(getEditWidthDefault(field));
            return pane;
        }
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        // The three buttons share one row, and their "first", "middle" and "last" style classes
        // let the stylesheet draw them as one segmented group.
        HBox hBox = new HBox(2);

        Button choiceImageButton = new Button(CommonStrings.getString("choose"));
        choiceImageButton.getStyleClass().addAll("first");
        choiceImageButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        choiceImageButton.setOnAction(event -> openChoiceImageDialog(field, parent));
        hBox.getChildren().add(choiceImageButton);

        Button pasteButton = new Button();
        pasteButton.setTooltip(new Tooltip(CommonStrings.getString("image.insert.hint.clipboard")));
        pasteButton.getStyleClass().addAll("middle");
        pasteButton.setGraphic(UIUtils.createImageViewWithStyle("icon_clipboard"));
        pasteButton.setOnAction(event -> pasteImage(field, parent));
        hBox.getChildren().add(pasteButton);

        Button linkButton = new Button();
        linkButton.setTooltip(new Tooltip(CommonStrings.getString("image.insert.hint.url")));
        linkButton.getStyleClass().addAll("last");
        linkButton.setGraphic(UIUtils.createImageViewWithStyle("icon_link"));
        linkButton.setOnAction(event -> insertByURL(field, parent));
        hBox.getChildren().add(linkButton);

        return hBox;
    }

    @SuppressWarnings("Duplicates")
    private void insertByURL(EntryField field, Pane parent) {
        Pane childPane = findChildContainer(parent);

        // The image is added only when the dialog returns a result. Cancelling adds nothing.
        new InsertImageByURLDialog().showAndWait().ifPresent(file -> {
            addFile(field, childPane, file);
        });
    }

    @SuppressWarnings("Duplicates")
    private void pasteImage(EntryField field, Pane parent) {
        Image image = Clipboard.getSystemClipboard().getImage();
        // Clipboards without image content are ignored silently.
        if (image != null) {
            try {
                // The clipboard image is always saved as a PNG temp file, whatever its source
                // format, and then added like a chosen file. A write failure is only logged.
                File file = File.createTempFile("image_", ".png");
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                addFile(field, findChildContainer(parent), file);
            } catch (IOException e) {
                log.log(Level.WARNING, "Can't paste image from clipboard", e);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void openChoiceImageDialog(EntryField field, Pane parent) {
        List<File> selectedFiles = openChoiceImageDialog(parent);
        Pane childPane = findChildContainer(parent);

        // Files are added in the order the chooser returns them, each appended to the same child
        // container.
        for (File file : selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    @SuppressWarnings("Duplicates")
    private List<File> openChoiceImageDialog(Node parent) {
        FileChooser fileChooser = createChoiceImageDialog();

        List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        // FileChooser returns null when the user cancels, and emptyIfNull turns that into an empty
        // list so callers can loop without a null check.
        return ListUtils.emptyIfNull(files);
    }

    @NotNull
    private FileChooser createChoiceImageDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The image filter comes first, so it is the default. The all-files filter still lets
        // other types through, and isFilesSupported then decides whether they are accepted.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*")
        );
        return fileChooser;
    }

    private String getDisplayImageURL(String sizePattern, EntryField field, URI uri) {
        if (isCloudUri(uri)) {
            // Cloud URIs go straight to a cloud URL, built with the size pattern and the library
            // UUID.
            return new CloudURL(uri).getURL(sizePattern, field.getTemplate().getLibUUID());
        } else {
            if (isFileUri(uri)) {
                String imageURL = uri.getPath();
                // A file URI whose path matches a remote file recorded on the field is shown from
                // the cloud copy, even though it names a local path.
                FieldValueModel3.RemoteFileModel3 remoteFile = field.findRemoteFile(imageURL);
                if (remoteFile != null) {
                    return new CloudURL(remoteFile).getURL(sizePattern, field.getTemplate().getLibUUID());
                }
            } else if (isLocalStorageUri(uri)) {
                File storageFile = getFileByLocalStorageUri(uri);
                // A local-storage URI is shown from its local file if that exists. Otherwise the
                // lookup retries with the field's cloud URI, which then takes the cloud branch.
                if (storageFile.exists()) {
                    uri = storageFile.toURI();
                } else {
                    URI cloudUri = getCloudUri(field, uri);
                    if (cloudUri != null) {
                        return getDisplayImageURL(sizePattern, field, cloudUri);
                    }
                }
            }
            // When no rule applies, file URLs are percent-decoded so the loader sees the real
            // path. Other schemes are returned unchanged.
            return "file".equals(uri.getScheme()) ? URIUtils.decodeURLSafe(uri.toString()) : uri.toString();
        }
    }

    @Override
    public String getCode() {
        return "ft_img";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public int compare(EntryField f1, EntryField f2) {
        // Returning 0 treats every pair as equal, which agrees with isSorted and isGrouped being
        // false.
        return 0;
    }

    @Override
    public String getListThumbURI(EntryField field) {
        return getListThumbURI(field, 96);
    }

    public String getListThumbURI(EntryField field, int size) {
        List<URI> uris = getListURI(field);
        // Fields with no URIs, or a null first URI, get no thumbnail. Only the first image is
        // used.
        if (uris.size() == 0 || uris.get(0) == null) {
            return null;
        }
        return getThumbURI(field, uris.get(0), size);
    }

    @NotNull
    private String getThumbURI(EntryField field, URI uri, int size) {
        // The "-c" suffix is part of the size pattern: size 96 gives "96-c".
        String displayURL = getDisplayImageURL(size + "-c", field, uri);
        // Two specific hosts get their own size suffix appended, because their URLs do not go
        // through the size pattern.
        if (displayURL.startsWith("https://books.google.ru")) {
            return displayURL + "&zoom=1";
        } else if (displayURL.startsWith("http://coverartarchive.org/release/")) {
            return displayURL + "-250";
        }
        return displayURL;
    }

    public List<String> getDisplayImageURLs(EntryField field) {
        return getDisplayImageURLs(field, null);
    }

    public List<String> getDisplayImageURLs(EntryField field, String sizePattern) {
        // Null URIs are dropped, so the result can be shorter than the URI list and its positions
        // can differ from caption indexes.
        return getListURI(field).stream().filter(Objects::nonNull).map(u -> getDisplayImageURL(sizePattern, field, u))
                .collect(Collectors.toList());
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_ICON};
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        for (File file : files) {
            String ct = getFileContentType(file);
            // A file with no known content type, or one without "image" in it, rejects the whole
            // batch. An empty list is accepted.
            if (ct == null || !ct.contains("image")) {
                return false;
            }
        }
        return true;
    }

    public static class ImageFieldAttributes {
        /**
         * Keys are zero-based image positions and values are caption text. A missing key means
         * that image has no caption.
         */
        public HashMap<Integer, String> captions = new HashMap<>();
    }

    @Override
    protected Class<?> getAttributesClass() {
        return ImageFieldAttributes.class;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        super.saveCardEdit(node, field);
        ObservableList<Node> childNodes = getChildContainerNodes(node);
        ImageFieldAttributes attributes = new ImageFieldAttributes();
        // Captions are keyed by the node's current position, so reordering images while editing
        // moves captions with their nodes. For example, three images with a caption only on the
        // middle one store {1: caption}.
        for (int i = 0; i < childNodes.size(); i++) {
            Label captionLabel = (Label) childNodes.get(i).lookup("#image_caption_label");
            if (captionLabel != null) {
                attributes.captions.put(i, captionLabel.getText());
            }
        }
        // A field with no captions stores null attributes rather than an empty map, and
        // getImageCaptions and getIndexValue both handle that null.
        field.setAttributes(attributes.captions.size() > 0 ? attributes : null);
    }

    public static class ImageJsonOption extends URIBaseFieldJsonOptionsBase {
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        /**
         * Fields without a stored orientation default to vertical layout.
         */
        public int orientation = VERTICAL;

        public ImageJsonOption setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }
    }


    public ImageJsonOption getImageJsonOptions(FieldTemplate template) {
        return (ImageJsonOption) super.getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return ImageJsonOption.class;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Choosing an orientation writes it straight into the template's JSON options. The choices
        // 0 and 1 are labelled through the "field.property.orientation." plus value string keys.
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem<>("orientation", int.class,
                        getImageJsonOptions(template).orientation,
                        o -> saveJsonOptions(template, getImageJsonOptions(template).setOrientation(o)),
                        FXCollections.observableArrayList(ImageJsonOption.HORIZONTAL, ImageJsonOption.VERTICAL),
                        TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.orientation." + s))))
                .build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new ImageReportFormatter();
    }

    @Override
    protected Node createCardEditNode(EntryField field, String encodedContent, Pane childPane) {
        // Encoded content may be a URI followed by a newline and a caption. Any lines after the
        // second are ignored.
        if (encodedContent.contains("\n")) {
            String parts[] = encodedContent.split("\n");
            // The index passed is the container's current child count, so the new node is treated
            // as the next position when its caption is looked up.
            Node node = createCardEditNode(field, URI.create(parts[0]), childPane, childPane.getChildren().size());
            if (parts.length > 1 && !CommonUtils.isEmpty(parts[1])) {
                ((Pane) node).getChildren().add(createCaptionLabel(parts[1]));
            }
            return node;
        }
        return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
    }

    @Override
    public String getIndexValue(EntryField field) {
        ImageFieldAttributes attr = (ImageFieldAttributes) field.getAttribute();
        if (attr == null) {return null;}

        // Caption indexes run only up to the URI count, so captions stored at higher positions are
        // left out. For example, captions {0:"a",2:"c"} with three URIs give "a c".
        return IntStream.range(0, getListURI(field).size())
                .mapToObj(index -> attr.captions.get(index))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" "));
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected FileTableCell<com.ixvara.mementofx.db.models.Entry> createTableCell(FieldTemplate field) {
        // The table cell gets four callbacks: a text converter, a full-size viewer, a multi-file
        // chooser that returns URIs, and a thumbnail resolver. The last two go through the same
        // URL resolution as the card views.
        return new ImageTableCell<>(
                TextUtils.creteStringConverter(this::getStringValue),
                (entry, uri, anchor) -> showFullImage(getDisplayImageURL(null, entry.getField(field.getUuid()), uri)),
                cell -> openChoiceImageDialog(cell).stream().map(File::toURI).collect(Collectors.toList()),
                (entry, uri, size) -> getThumbURI(entry.getField(field.getUuid()), uri, size));
    }
}
