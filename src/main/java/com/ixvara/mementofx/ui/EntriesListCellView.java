/*
 * Builds one list row from FXML with this object as controller. It then fills in the title,
 * favorite star, hint, thumbnail, optional library and trash icons, status-field views, comment
 * count, color swatch, inline editors, drag handle and action buttons. Parts that are not wanted
 * are either removed from their parent or hidden and unmanaged, so they leave no gap.
 * VisibleOptions, which list and grid cells share, decides which optional parts appear.
 * initDragHandler must be called separately after construction for the handle to start a drag.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.Tuple2;

public class EntriesListCellView extends EntriesCellBase {

    /**
     * Thumbnails are requested as a 96 by 96 square.
     */
    public static final int THUMB_IMAGE_SIZE = 96;
    @FXML
    HBox listCell;

    @FXML
    Label title;

    @FXML
    Label hint;

    @FXML
    ImageView thumb;

    @FXML
    StackPane thumbContainer;

    @FXML
    VBox statusLayout;

    @FXML
    VBox titlesLayout;

    @FXML
    Label colorLabel;

    @FXML
    StackPane dragHandlerContainer;

    /**
     * Although not annotated, this public field is still injected by FXMLLoader by fx:id. The
     * constructor relies on it being non-null.
     */
    public HBox editLayout;

    @FXML
    HBox actionsLayout;

    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(new Image("/images/controls/empty-image.png"))
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true).cacheInMemory(true).build();

    /**
     * Defaults are all flags false and an empty editableFields list. Each setter returns this for
     * chaining. editableFields holds field numbers that are passed to entry.getField.
     */
    public static class VisibleOptions {
        public boolean thumb, placeIcon, color;
        public List<Integer> editableFields = new ArrayList<>();
        public boolean draggable;

        public VisibleOptions setThumb(boolean thumb) {
            this.thumb = thumb;
            return this;
        }

        public VisibleOptions setPlaceIcon(boolean placeIcon) {
            this.placeIcon = placeIcon;
            return this;
        }

        public VisibleOptions setColor(boolean color) {
            this.color = color;
            return this;
        }

        public VisibleOptions setEditableFields(List<Integer> editableFields) {
            this.editableFields = editableFields;
            return this;
        }

        public VisibleOptions setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }
    }

    public EntriesListCellView(Entry entry, VisibleOptions visibleOptions,
                               boolean favorite, Tuple2<Integer, Boolean> countComments) {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_list_cell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        /************* Set Title *************/
        title.setText(entry.getTitle());
        if(favorite) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }

        /************* Set Hint *************/
        boolean hintEmpty = StringUtils.isEmpty(entry.getHint());
        // A null or empty hint removes the label from its parent, which must be a Pane, so it
        // takes no space.
        if (hintEmpty) {
            ((Pane) hint.getParent()).getChildren().remove(hint);
        } else {
            hint.setText(entry.getHint());
        }

        /************* Set Thumb icon *************/
        if(visibleOptions.thumb) {
            ImageLoader.getInstance().displayImage(entry.getThumbURI(), thumb, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE), thumbsDisplayOptions);
        } else {
            ((Pane) thumbContainer.getParent()).getChildren().remove(thumbContainer);
        }

        /************* Set Library icon & trash flag *************/
        if(visibleOptions.placeIcon) {
            // The icon column is a VBox with 5 px spacing. It holds the 16 px library icon and,
            // for trashed entries, a trash icon. It is inserted at index 0 so it sits left of
            // everything else in the row.
            VBox placeIcons = new VBox(5);
            placeIcons.setAlignment(Pos.CENTER_LEFT);
            placeIcons.prefWidth(16);

            ImageView libraryIcon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(entry.getLibUUID()), 16));
            libraryIcon.setFitWidth(16);
            libraryIcon.setFitHeight(16);
            placeIcons.getChildren().add(libraryIcon);

            // status 1 marks an entry in the trash
            if(entry.getStatus() == EntryModel3.STATUS_TRASH) {
                ImageView trashIcon = new ImageView("/images/toolbar/trash-16.png");
                placeIcons.getChildren().add(trashIcon);
            }
            placeIcons.setPadding(new Insets(4, 0, 4, 0));
            listCell.getChildren().add(0, placeIcons);
        }


        /******************* status fields ************************/
        entry.getStatusFields().stream().forEach(s -> {
            statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s));
        });

        // A null pair or a zero count adds no comment label.
        if (countComments != null && countComments.get1() > 0) {
            statusLayout.getChildren().add(createCommentsLabelNode(countComments.get1(), countComments.get2()));
        }


        /******************* color ************************/
        Integer color = entry.getColor();
        // With no color the swatch stays invisible, but it stays managed when the color option is
        // on. That keeps the row's space aligned with rows that do have a color.
        if(color != null) {
            colorLabel.setBackground(new Background(new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(true);
            colorLabel.setManaged(true);
        } else {
            colorLabel.setVisible(false);
            colorLabel.setManaged(visibleOptions.color);
        }
        editLayout.setVisible(visibleOptions.editableFields.size() > 0 );
        // Each number must name a field whose template controller implements IFieldListEditable;
        // otherwise the cast throws. One editor is added per number, in list order.
        visibleOptions.editableFields.forEach(number -> {
            EntryField field = entry.getField(number);
            editLayout.getChildren().add(((IFieldListEditable) field.getTemplate().getController()).createEditInList(entry, field));
        });


        // The handle is shown and takes space only in draggable lists.
        dragHandlerContainer.setVisible(visibleOptions.draggable);
        dragHandlerContainer.setManaged(visibleOptions.draggable);
        optionScriptActions(entry, actionsLayout);
    }

    /**
     * Call with the ListView that hosts this row. The drag string is "drag_and_drop_host_" plus
     * that host's identity hash, and the URL is the entry's UUID, which the cell's drop handler
     * looks up. The drag image is a snapshot of the whole row.
     */
    public void initDragHandler(Entry entry, Node entriesHost) {

        dragHandlerContainer.setOnDragDetected(event -> {
            Dragboard dragboard = dragHandlerContainer.startDragAndDrop(TransferMode.MOVE);

            // the string identifies the host list, the url carries the dragged entry id
            ClipboardContent content = new ClipboardContent();
            content.putString("drag_and_drop_host_" + System.identityHashCode(entriesHost));
            content.putUrl(entry.getUUID());

            dragboard.setContent(content);
            dragboard.setDragView(getRoot().snapshot(null, null));

            event.consume();
        });
    }

    /**
     * For example, 3 unread comments give the text "3" with the icon on its right and the style
     * "-fx-font-size:12;-fx-font-weight: bold;". A read count drops the bold part.
     */
    private Node createCommentsLabelNode(int commentCount, boolean unread) {
        Label label = new Label(String.valueOf(commentCount));
        label.setGraphic(new ImageView("/images/toolbar/Comments5-16.png"));
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setStyle("-fx-font-size:" + 12 + ";" + (unread ? "-fx-font-weight: bold;" : ""));
        return label;
    }

    public Node getRoot() {
        return listCell;
    }
}
