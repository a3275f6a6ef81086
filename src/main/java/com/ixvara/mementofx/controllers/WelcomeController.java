/*
 * Fills the welcome pane inside the main window: a how-to hint when there are no libraries, a list
 * of recently opened libraries, a lite-version notice and help links. init decides which sections
 * appear. Create-library, upgrade and recent-item actions forward to the main controller, which
 * comes from setMainController. Each help handler passes a fixed address to URIUtils.openURI.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class WelcomeController extends AnchorPane implements MainController.IMainControllerChildren{

    public HBox fromAndroidHowTo;
    public Hyperlink fromAndroidHowToLink;
    public VBox recentContentLayout;
    public HBox recent;
    public HBox liteVersion;
    public HBox newLibraryBox;
    public VBox helpBox;
    public Label welcomeTextLabel;

    private MainController mainController;

    public void init(boolean haveLibraries) {
        fromAndroidHowTo.setVisible(!haveLibraries);
        fromAndroidHowTo.setManaged(!haveLibraries);
        // The recent section shows only while it has at least one child, so it stays hidden when
        // there are no libraries or every candidate is filtered out.
        recent.visibleProperty().bind(Bindings.isNotEmpty(recentContentLayout.getChildren()));
        recent.managedProperty().bind(recent.visibleProperty());
        // The sort orders access times descending, so times 30, 10, 20 come out as 30, 20, 10.
        // Missing and inactive libraries are dropped before limit(5), so up to five survivors
        // appear even if older ones had to be skipped.
        if( haveLibraries) {
           // Up to five most recently opened active libraries, newest first
           Database.DB.librariesAccessTime().entrySet().stream()
                   .sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()))
                   .filter(e -> Database.DB.libraries().containsKey(e.getKey()))
                   .filter(e -> MementoApp.isActiveLibrary(e.getKey()))
                   .limit(5)
                   .forEach(e -> addRecent(e.getKey()));
        }
        // Set once here, not bound, so a later change to the lite state is not reflected until
        // init runs again.
        liteVersion.setVisible(MementoApp.app.isLite());
        liteVersion.setManaged(liteVersion.isVisible());
    }

    private void addRecent(String libUUID) {
        // Each recent library gets a freshly loaded FXML item. Its controller receives the current
        // mainController value, which is null if setMainController has not run yet.
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        loader.getController().init(Database.DB.libraries().get(libUUID), mainController);
        recentContentLayout.getChildren().add(loader.getLayout());
    }

    public void onCreateNewLibrary(final ActionEvent actionEvent) {
        mainController.onNewLibrary(actionEvent);
    }

    public void onHowUploadToCloud(ActionEvent actionEvent) {
        // The image is loaded from its resource path on each click, and the popover is anchored to
        // the how-to link.
        ImageView image = new ImageView("/images/ui/how_upload_to_cloud.png");

        PopOver popOver = new PopOver(image);
        popOver.show(fromAndroidHowToLink);
    }

    @Override
    public void setMainController(final MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public void onHelpGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notesapp.example/?ht_kb_category=getting-started");
    }
    public void onHelpWorkLibraries(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notesapp.example/?ht_kb_category=working-with-libraries");
    }
    public void onHelpWorkData(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notesapp.example/?ht_kb_category=working-with-data");
    }
    public void onHelpReports(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notesapp.example/?ht_kb_category=reports");
    }
    public void onHelpTeamwork(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notesapp.example/?ht_kb_category=teamwork");
    }
    public void onHelpWiki(ActionEvent actionEvent) {
        URIUtils.openURI("http://wiki.notesapp.example");
    }
    public void onHelpForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://forum.notesapp.example/#!forum/notesapp");
    }
}
