/*
 * List cell that renders one entry revision by loading an FXML row. The row shows whether the
 * revision is current, its date and time, and who created or edited the entry, plus how many
 * fields changed.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class HistoryListCell extends ListCell<EntryRevision> {

    @Override
    protected void updateItem(EntryRevision item, boolean empty) {
        super.updateItem(item, empty);

        // A new FXML view is loaded on every update with an item.
        if (item != null) {
            HistoryListCellView cellView = new HistoryListCellView(item);
            setGraphic(cellView.listCell);
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    public static class HistoryListCellView {
        @FXML
        HBox listCell;
        @FXML
        Label changed;
        @FXML
        Label currentVersion;
        @FXML
        Label time;

        public HistoryListCellView(EntryRevision revision) {
            new FXMLLoaderHelper<>("/views/history_list_cell.fxml", this);
            // setManaged(false) removes the label from layout as well as hiding it, so it takes no
            // space on older revisions.
            currentVersion.setVisible(revision.isCurrent());
            currentVersion.setManaged(revision.isCurrent());

            // getTime() is used as epoch milliseconds and formatted in the default locale's medium
            // date and time style.
            time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(revision.getTime())));

            // The origin revision uses the create text with the author. Later revisions use the
            // edit text followed by a pluralized count of changed fields.
            if (revision.isOrigin()) {
                changed.setText(String.format(CommonStrings.getString("revision.action.create"), revision.getAuthor()));
            } else {
                changed.setText(String.format(CommonStrings.getString("revision.action.edit"), revision.getAuthor()) + " " + TextUtils.plural("fields.count", revision.getChangedFields().size()));
            }
        }
    }
}
