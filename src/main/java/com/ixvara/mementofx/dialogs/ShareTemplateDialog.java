/*
 * Collects details for sharing a template to a catalog, starting from its title, icon and JSON
 * body. It returns the controller's ShareTemplateItem on OK, or null otherwise. OK is bound to the
 * controller's disable property before init runs, so it follows that property from the start.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class ShareTemplateDialog extends DialogFXMLBase<ShareTemplateController.ShareTemplateItem, ShareTemplateController> {

    public ShareTemplateDialog(String title, String icon, String jsonBody) {
        super("/views/share_template_to_catalog.fxml");
        setTitle(CommonStrings.getString("template.share"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());

        getController().init(title, icon, jsonBody);
        setResultConverter(param -> param == ButtonType.OK ? getController().getTemplateItem() : null);
    }
}
