/*
 * Edits the client settings in an FXML view. OK returns the MementoClientSettings that the
 * controller provides, and Cancel returns null, so callers apply settings only on a non-null
 * result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.controllers.ProxySettingsDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class ProxySettingsDialog extends DialogFXMLBase<MementoClientSettings, ProxySettingsDialogController> {

    public ProxySettingsDialog() {
        super("/views/proxy_settings_dialog.fxml");
        setTitle(CommonStrings.getString("settings"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(param -> param == ButtonType.OK ? getController().getMementoClientSettings() : null);
    }
}
