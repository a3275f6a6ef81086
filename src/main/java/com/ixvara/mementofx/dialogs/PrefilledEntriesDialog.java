/*
 * Edits the prefilled entries of a local library. OK saves them through a filter that does not
 * consume the action, so the dialog still closes. Cancel discards the edits.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PrefilledEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class PrefilledEntriesDialog  extends DialogFXMLBase<ButtonType, PrefilledEntriesController> {

    public PrefilledEntriesDialog(LocalLibrary library) {
        super("/views/prefilled_entries.fxml");

        setTitle(CommonStrings.getString("prefilled") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/list-16.png");
        getController().init(library);

        getDialogPane().getButtonTypes().addAll(
                ButtonType.CANCEL, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, ae -> savePrefilledEntries(library));
    }

    private void savePrefilledEntries(LocalLibrary library) {
        // The stored entries are replaced wholesale: the library's map is cleared, refilled from
        // the controller keyed by uuid, and then committed. If several entries share a uuid, only
        // the last one is kept. An empty controller list leaves the library with no prefilled
        // entries.
        Map<String, PrefillEntry> prefilled = Database.DB.prefilled(library.getUuid());
        prefilled.clear();
        //заменим полностью все данные...
        getController().getPrefillEntries().forEach(i -> prefilled.put(i.getUuid(), i));
        Database.DB.commit();
    }
}
