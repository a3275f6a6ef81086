/*
 * Main window variant that hides the new-library, new-group and account menu entries. It turns the
 * update check and catalog templates off, sets a fixed window title once storage space is set, and
 * reduces the libraries context menu to a single refresh entry.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.utils.UIUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class ThinMainController extends MainController {
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        newLibraryMenuItem.setVisible(false);
        newGroupMenuItem.setVisible(false);
        mainMenuAccount.setVisible(false);

        // Hides every help item except the last. For example, with four items, indexes 0 to 2 are
        // hidden and 3 stays visible; with no items the bound is -1 and nothing happens.
        for(int i = 0; i < helpMenuItem.getItems().size() - 1; i++) {
            helpMenuItem.getItems().get(i).setVisible(false);
        }
    }

    @Override
    public void checkUpdate() {
        //nope
    }

    @Override
    protected boolean isShowCatalogTemplates()
    {
        return false;
    }

    @Override
    public void setStorageSpace(UserStorageModel3 storage) {
        super.setStorageSpace(storage);
        MementoApp.app.getMainStage().setTitle("FieldControl Desktop");
    }

    @Override
    protected ContextMenu createLibrariesContextMenu() {
        MenuItem items[] = {
                UIUtils.createMenuItem("refresh", null, this::refresh, null, null),
        };
        return new ContextMenu(items );
    }
}
