/*
 * Edits a shortcuts-widget item through an FXML controller that receives the item and a library
 * UUID. OK returns the very item object that was passed in, not a new one. Any other button
 * returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditShortcutDialogController;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class EditShortcutDialog extends DialogFXMLBase<ShortcutsWidgetBuilder.ShortcutsWidgetItem,EditShortcutDialogController> {

    public EditShortcutDialog(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libraryUUID) {
        super("/views/shortcut_item_dialog.fxml");
        setTitle(CommonStrings.getString("edit_widget_shortcut"));

        getController().init(item, libraryUUID);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        final Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog closes and does not consume the event, so OK still
        // closes the dialog.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveShortcut(item));

        setResultConverter(param -> (param == ButtonType.OK) ? item : null);
    }

    private void saveShortcut(ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
    }
}
