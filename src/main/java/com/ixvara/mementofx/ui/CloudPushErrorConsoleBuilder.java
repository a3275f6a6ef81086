/*
 * Fills the main window's console with sync push errors for one library. Each map pair of entry id
 * and error code becomes a row. A row shows the entry's title, or its id when no local entry
 * exists, then a localized message and an Ignore link. Ignore deletes that entry's commits in the
 * library and removes the row from the list.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class CloudPushErrorConsoleBuilder implements MainController.IConsoleBuilder {

    /**
     * Maps entry UUID to error code; the constructor replaces the initial empty map with the
     * caller's map.
     */
    private Map<String, String> errorMap = new HashMap<>();
    private String libUUID;

    public CloudPushErrorConsoleBuilder(Map<String, String> errorMap, String libUUID) {
        this.errorMap = errorMap;
        this.libUUID = libUUID;
    }

    @Override
    public void customizeConsoleList(ListView list) {
        list.setCellFactory(listView -> new ErrorListCell());
        list.setItems(createErrorList());
    }

    private ObservableList<ErrorItem> createErrorList() {
        // Each entry is looked up once, when the list is built; an id with no local entry is shown
        // by its id.
        return FXCollections.observableArrayList(
                errorMap.entrySet().stream().map(e -> new ErrorItem(e.getKey(), ModelUtils.getEntry(libUUID, e.getKey()), e.getValue())).collect(Collectors.toList())
        );
    }

    @Override
    public String getConsoleTitle() {
        return CommonStrings.getString("errors");
    }

    /**
     * A plain row holder; entry is null when the id matched no local entry.
     */
    private static class ErrorItem {
        private String entryUUID;
        private Entry entry;
        private String code;

        public ErrorItem(String entryUUID, Entry entry, String code) {
            this.entryUUID = entryUUID;
            this.code = code;
            this.entry = entry;
        }
    }

    private class ErrorListCell extends ListCell<ErrorItem> {
        @Override
        protected void updateItem(ErrorItem item, boolean empty) {
            super.updateItem(item, empty);
            // A fresh HBox is built on every update; a null item clears the graphic of the reused
            // cell.
            if (item != null) {
                Hyperlink ignore = new Hyperlink(CommonStrings.getString("ignore"));
                ignore.setOnAction(event -> {
                    // The commits are deleted first, and then the row is removed from the live
                    // list, which refreshes the view.
                    ModelUtils.deleteEntryCommits(libUUID, item.entryUUID);
                    getListView().getItems().remove(item);
                });

                HBox hBox = new HBox(5, new ImageView("/images/toolbar/error-16.png"), new Label((item.entry != null ? item.entry.getTitle() : item.entryUUID) + " :"),
                        new Label(CommonStrings.getString("sync_error." + item.code) + "."),
                        ignore);
                hBox.setAlignment(Pos.CENTER_LEFT);
                setGraphic(hBox);
            } else {
                setGraphic(null);
            }
        }
    }
}
