/*
 * Serves as the base for dialogs whose content comes from an FXML file. It loads the layout with
 * the app's string bundle, keeps the loader's controller, puts the layout in the dialog pane and
 * applies the app theme. Subclasses call this constructor first and only then use getController,
 * which is null until loading is done.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.utils.UIUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;

public class DialogFXMLBase<R, C> extends Dialog<R> {

    /**
     * The FXML's controller must be of type C; the loader's generic getController does no check
     * here, so a mismatch shows up later as a ClassCastException where it is used.
     */
    private C controller;

    public C getController() {
        return controller;
    }

    public DialogFXMLBase(String resource) {
        final FXMLLoader loader;
        Pane layout;
        try {
            loader = new FXMLLoader(getClass().getResource(resource));
            loader.setResources(UIUtils.getStringResourceBundle());
            // THIN builds get the loader further set up, which has to happen before load() to take
            // effect.
            if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
                new ThinFXMLLoaderCustomizer().customize(loader);
            }
            layout = loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        controller = loader.getController();

        getDialogPane().setContent(layout);

        MementoApp.app.initTheme(this);
    }

}
