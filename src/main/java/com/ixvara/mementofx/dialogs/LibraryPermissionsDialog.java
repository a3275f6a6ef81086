/*
 * Shows the permissions view for one local library, with the library's title in the dialog title.
 * The controller is initialised with the library in the constructor. The only buttons are Close
 * and a help button for the "permissions" topic, placed on the left.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryPermissionsController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class LibraryPermissionsDialog extends DialogFXMLBase<ButtonType, LibraryPermissionsController> {

    public LibraryPermissionsDialog(LocalLibrary library) {
        super("/views/permissions.fxml");

        setTitle(CommonStrings.getString("library.permissions") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/key-30.png");
        getController().init(library);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        UIUtils.createHelpButton(this, "permissions", ButtonBar.ButtonData.LEFT);
    }
}
