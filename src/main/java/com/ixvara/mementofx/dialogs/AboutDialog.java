/*
 * Shows an application-modal dialog built from an FXML view, with a localized title and a single
 * OK button to close it.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public class AboutDialog extends DialogFXMLBase{

    public AboutDialog() {
        super("/views/about_dialog.fxml");

        initModality(Modality.APPLICATION_MODAL);

        setTitle(CommonStrings.getString("about"));

        getDialogPane().getButtonTypes().addAll(ButtonType.OK);
    }
}
