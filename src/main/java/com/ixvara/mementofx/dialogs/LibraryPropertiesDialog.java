/*
 * Shows a library descriptor's information in an FXML grid view. Its only button is Close, so it
 * has no result value. The dialog takes the library's title and the library's own icon loaded at
 * size 48.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.LibraryInfoController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.ButtonType;

public class LibraryPropertiesDialog extends DialogFXMLBase<Void,LibraryInfoController> {

    public LibraryPropertiesDialog(LibraryDescriptor3 descriptor) {
        super("/views/library_info_grid.fxml");

        getController().option(descriptor);

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

        setTitle(descriptor.mModel.mTitle);
        UIUtils.setDialogIcon(this, LibraryIconLoader.GET.loadLibraryIcon(descriptor, 48));
    }
}
