/*
 * Edits a library's list of prefilled entries: adding, copying, deleting and reordering them, with
 * an editor for the selected one. Each list item is a PrefillEntryModel that holds its name and a
 * working copy of its field content. While an item is selected, its edits live in an
 * EditPrefillEntryController. updateContent pulls those edits back into the model, and that
 * happens when the selection moves, before a copy and in getPrefillEntries. getPrefillEntries
 * turns the list back into PrefillEntry objects numbered by their position in the list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class PrefilledEntriesController extends BorderPane {
    public Button deleteEntryButton;
    public Button copyEntryButton;
    public Button upEntryButton;
    public Button downEntryButton;
    public ListView<PrefillEntryModel> entriesList;
    public StackPane prefillEntryContainer;

    public void init(LocalLibrary library) {
        // Entries are loaded in PrefillEntry's natural order and wrapped as models.
        entriesList.getItems().addAll(Database.DB.prefilled(library.getUuid()).values().stream()
                .sorted().map(PrefillEntryModel::new).collect(Collectors.toList()));
        entriesList.setCellFactory(param -> new PrefillEntryListItemCell());
        // Before the editor for the new selection is built, the old one's edits are saved into its
        // model and the editor is detached, so later updateContent calls on that model do nothing.
        entriesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            prefillEntryContainer.getChildren().clear();
            if (oldValue != null) {
                oldValue.updateContent();
                oldValue.editController = null;
            }
            if (newValue != null) {
                prefillEntryContainer.getChildren().add(createPrefillEntryNodes(library, newValue));
            }
        });

        BindingUtils.bindingMoveButtonsToList(upEntryButton, downEntryButton, entriesList);
    }

    public List<PrefillEntry> getPrefillEntries() {
        // The selected entry's latest edits are still in its editor, so they are pulled in first
        // or they would be lost.
        PrefillEntryModel selected = entriesList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            selected.updateContent();
        }

        List<PrefillEntry> entries = entriesList.getItems().stream().map(PrefillEntryModel::createEntry).collect(Collectors.toList());
        // Order is taken from the list position, so an entry moved with the up and down buttons is
        // saved at its new place, for example as 0, 1, 2.
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setOrder(i);
        }
        return entries;
    }

    private Node createPrefillEntryNodes(LocalLibrary library, PrefillEntryModel entry) {
        FXMLLoaderHelper<EditPrefillEntryController> helper = new FXMLLoaderHelper<>("/views/edit_prefill_entry.fxml");
        helper.getController().init(library, entry);
        // Linking the editor lets updateContent read the edited content from it later.
        entry.editController = helper.getController();
        return new AnchorPane(helper.getLayout());
    }

    public void onAddEntryButton(ActionEvent actionEvent) {
        PrefillEntry item = new PrefillEntry();
        item.setUuid(MyUUIDGenerator.generate());
        // The default name is numbered one past the current count, so with 3 entries the new one
        // gets 4 in the format from the resources.
        item.setName(String.format(CommonStrings.getString("prefilled.name"), entriesList.getItems().size() + 1));
        PrefillEntryModel itemModel = new PrefillEntryModel(item);
        entriesList.getItems().add(itemModel);
        entriesList.getSelectionModel().select(itemModel);
    }

    /**
     * Expects a selected item, which the button state is expected to ensure; the entry is removed
     * only if OK is chosen.
     */
    public void onDeleteEntryButton(ActionEvent actionEvent) {
        PrefillEntryModel selectedItem = entriesList.getSelectionModel().getSelectedItem();

        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("prefilled.delete.confirmation"), selectedItem.nameProperty().get()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            entriesList.getItems().remove(selectedItem);
        }
    }

    public void onCopyEntryButton(ActionEvent actionEvent) {
        PrefillEntryModel selectedItem = entriesList.getSelectionModel().getSelectedItem();
        // Pulls in unsaved edits first so the copy includes them.
        selectedItem.updateContent();

        PrefillEntry item = new PrefillEntry();
        item.setUuid(MyUUIDGenerator.generate());
        // The copy gets a new id and its content serialized from the model's current map.
        item.setContent(ModelUtils.gson.toJson(selectedItem.getContent()));
        item.setName(selectedItem.nameProperty().getValue() + " " + CommonStrings.getString("copy_item_postfix"));
        PrefillEntryModel itemModel = new PrefillEntryModel(item);
        entriesList.getItems().add(itemModel);
        entriesList.getSelectionModel().select(itemModel);
    }

    private static class PrefillEntryListItemCell extends ListCell<PrefillEntryModel> {
        @Override
        protected void updateItem(PrefillEntryModel item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so the old binding is removed before the cell is bound to another
            // item's name.
            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                textProperty().bind(item.nameProperty());
            }
        }
    }

    public static class PrefillEntryModel {
        private PrefillEntry entry;
        private StringProperty name;
        /**
         * The working copy of the content; updateContent replaces it, and createEntry serializes
         * it.
         */
        private Map<String, FieldContent> content;
        private EditPrefillEntryController editController;

        public PrefillEntryModel(PrefillEntry entry) {
            this.entry = entry;
            this.name = new SimpleStringProperty(entry.getName());
            // A copy of the map, so edits made through the model leave the original entry's map
            // unchanged.
            this.content = new HashMap<>(entry.getContentMap());
        }

        public StringProperty nameProperty() {
            return name;
        }

        public Map<String, FieldContent> getContent() {
            return content;
        }

        /**
         * Builds a new PrefillEntry that keeps the original id; its order is set by
         * getPrefillEntries.
         */
        public PrefillEntry createEntry() {
            PrefillEntry entry = new PrefillEntry();
            entry.setUuid(this.entry.getUuid());
            entry.setName(name.getValue());
            entry.setContent(ModelUtils.gson.toJson(content));
            return entry;
        }

        public void updateContent() {
            if (editController != null) {
                content = editController.getContent();
            }
        }
    }
}
