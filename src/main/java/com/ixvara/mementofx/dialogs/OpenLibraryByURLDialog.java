/*
 * Looks up a library by URL and returns its descriptor. OK starts the controller's search. The
 * descriptor arrives through the callback passed to init, which sets it as the result and closes
 * the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.OpenLibraryByURLDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class OpenLibraryByURLDialog extends DialogFXMLBase<LibraryDescriptor3, OpenLibraryByURLDialogController> {

    public OpenLibraryByURLDialog() {
        super("/views/open_library_by_url.fxml");

        setTitle(CommonStrings.getString("library.open_by_url"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // Consumed so the dialog stays open while the search runs. OK is enabled or disabled by
        // the controller's getDisableOK binding.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            getController().search();
            ae.consume();
        });

        okButton.disableProperty().bind(getController().getDisableOK());
        getController().init(descriptor3 -> {
            this.setResult(descriptor3);
            close();
        });

        // Cancel yields null. A found descriptor bypasses this converter through setResult.
        setResultConverter(param -> null);
    }
}
