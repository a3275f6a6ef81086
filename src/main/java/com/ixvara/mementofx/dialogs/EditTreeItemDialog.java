/*
 * Asks for the text of a choice item and the folder it goes in, either for a new item or for one
 * passed in. The folder box lists a "none" entry followed by every folder in the flattened item
 * tree. On OK the dialog returns the text paired with the chosen folder's code, or with null when
 * "none" is chosen. Cancel or closing returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Pair;

public class EditTreeItemDialog extends Dialog<Pair<String, Integer>> {

    private final GridPane grid;
    private final Label label;
    private final TextField textField;
    private final ComboBox<ChoiceFieldControllerBase.ChoiceItem> parentBox;
    private final Label label2;

    public EditTreeItemDialog(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        this(items, null);
    }

    public EditTreeItemDialog(List<ChoiceFieldControllerBase.ChoiceItem> items, ChoiceFieldControllerBase.ChoiceItem item) {
        final DialogPane dialogPane = getDialogPane();

        // A null item means adding: the text starts empty and the folder box starts on "none".
        textField = new TextField(item != null ? item.title : "");
        textField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(textField, Priority.ALWAYS);
        GridPane.setFillWidth(textField, true);

        label = new Label(CommonStrings.getString("field.choice.add_item.text"));
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);

        label2 = new Label(CommonStrings.getString("folder"));
        label2.setPrefWidth(Region.USE_COMPUTED_SIZE);

        // Code -1 marks this root entry; the cell renderer and the result converter both treat a
        // negative code as "no folder".
        final ChoiceFieldControllerBase.ChoiceItem rootItem = new ChoiceFieldControllerBase.ChoiceItem();
        rootItem.code = -1;
        rootItem.title = CommonStrings.getString("none");

        // Index 0 is always the root entry. Folders nested at any depth follow it, because the
        // tree is flattened first.
        parentBox = new ComboBox<>(FXCollections.concat(
                FXCollections.observableArrayList(rootItem),
                FXCollections.observableArrayList(ChoiceFieldControllerBase.ChoiceItem.flatItems(items).stream()
                        .filter(ChoiceFieldControllerBase.ChoiceItem::isFolder).collect(Collectors.toList()))));
        parentBox.setCellFactory(param -> new ParentItemCell(items));
        if (item == null) {
            parentBox.getSelectionModel().select(0);
        } else {
            // A top-level item has no folder whose children contain it, so the root entry at index
            // 0 is selected instead.
            final ChoiceFieldControllerBase.ChoiceItem parent = findParent(items, item);
            parentBox.getSelectionModel().select(parent != null ? parent : parentBox.getItems().get(0));
        }
        GridPane.setHgrow(parentBox, Priority.ALWAYS);
        GridPane.setFillWidth(parentBox, true);

        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);

        setTitle(CommonStrings.getString("field.choice.add_item"));
        dialogPane.getStyleClass().add("text-input-dialog");
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        updateGrid();

        setResultConverter((dialogButton) -> {
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            // Example: picking a folder with code 7 gives ("text", 7); picking the root (code -1),
            // or having nothing selected, gives ("text", null).
            return data == ButtonBar.ButtonData.OK_DONE ? new Pair<>(textField.getText(), parentBox.getSelectionModel().getSelectedItem() != null && parentBox.getSelectionModel().getSelectedItem().getCode() >= 0 ? parentBox.getSelectionModel().getSelectedItem().getCode() : null) : null;
        });
    }

    private ChoiceFieldControllerBase.ChoiceItem findParent(List<ChoiceFieldControllerBase.ChoiceItem> items, ChoiceFieldControllerBase.ChoiceItem item) {
        // The first folder in flattened order whose children contain the item wins.
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(items).stream().filter(i -> i.getChildren().contains(item)).findFirst().orElse(null);
    }

    /**
     * Returns the underlying text field component.
     *
     * @return the text field component used in this dialog
     */
    public final TextField getEditor() {
        return textField;
    }

    /**
     * The grid is cleared first so that a repeated call does not add the same nodes twice, which a
     * GridPane would reject as duplicate children.
     */
    private void updateGrid() {
        grid.getChildren().clear();

        grid.add(label, 0, 0);
        grid.add(textField, 1, 0);
        grid.add(label2, 0, 1);
        grid.add(parentBox, 1, 1);

        getDialogPane().setContent(grid);

        // runLater defers the focus request to a later pass of the FX event queue, by which time
        // the dialog can be on screen.
        Platform.runLater(textField::requestFocus);
    }

    /**
     * Renders one folder-box entry: a folder shows its full path with a 16-pixel folder icon, and
     * the root entry shows its plain title with no icon.
     */
    public static class ParentItemCell extends ListCell<ChoiceFieldControllerBase.ChoiceItem> {

        private List<ChoiceFieldControllerBase.ChoiceItem> items;

        public ParentItemCell(List<ChoiceFieldControllerBase.ChoiceItem> items) {
            this.items = items;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear both text and graphic, or it would
            // keep an earlier item's content.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.getCode() >= 0 ? item.getFullPath(items) : item.title);
                setGraphic(item.getCode() >= 0 ? new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16)) : null);
            }
        }

    }

}
