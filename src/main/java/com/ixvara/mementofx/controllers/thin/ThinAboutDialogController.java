/*
 * Replaces the about dialog's branding once the base controller has set it up, changing the logo,
 * name labels, version text and link text, and makes the link action hand a mailto URI to URIUtils
 * instead of opening the site.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.mementofx.utils.URIUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.image.Image;

public class ThinAboutDialogController extends AboutDialogController {
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The base initialize runs first, so the values set below overwrite whatever it put into
        // these controls.
        super.initialize(location, resources);

        appLogoImageView.setImage(new Image("/images/customizations/fieldcontrol/ic_launcher.png"));
        appNameLabel.setText("FieldControl");
        appNameLabel2.setText("powered by Memento Database");
        version.setText("FieldControl Desktop "+MementoApp.app.getProperties().getProperty("version"));
        webLinkLabel.setText("[contact@customer.example]");
    }

    @Override
    public void openMementoSite(ActionEvent actionEvent) {
        URIUtils.openURI("mailto:contact@customer.example");
    }
}
