/*
 * Shows a cloud library's title, icon, info and entry count, and downloads that library on
 * request. setCloudDescriptor must run before OnDownloadLibrary, which downloads the stored
 * descriptor. setMainController must also be called, since a successful download asks the main
 * controller to open the library. The download runs as a service wrapped in a progress dialog.
 * Every failure is logged, and one server error code also shows a message about an old version.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.OldVersionMessageDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.dialog.ProgressDialog;

public class DownloadLibraryController extends AnchorPane implements Initializable, MainController.IMainControllerChildren {

    private static final Logger log = Logger.getLogger(DownloadLibraryController.class.getName());

    @FXML
    Label libraryEntriesLabel;

    @FXML
    Label libraryTitleLabel;

    @FXML
    ImageView libraryIconImage;

    private LibraryDescriptor3 cloudDescriptor;
    private MainController mainController;
    private ProgressDialog downloadDialog;


    @FXML
    LibraryInfoController libraryInfoController;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }


    public void setCloudDescriptor(LibraryDescriptor3 cloudDescriptor) {
        // Fills the header labels and the info controller from the descriptor, requesting the icon
        // at size 96.
        this.cloudDescriptor = cloudDescriptor;

        libraryTitleLabel.setText(cloudDescriptor.mModel.mTitle);
        libraryIconImage.setImage(LibraryIconLoader.GET.loadLibraryIcon(cloudDescriptor, 96));

        libraryInfoController.option(cloudDescriptor);
        libraryEntriesLabel.setText(TextUtils.plural("entries.count", cloudDescriptor.mEntries));
    }

    public void OnDownloadLibrary(ActionEvent actionEvent) {
        DownloadLibraryService service = new DownloadLibraryService(cloudDescriptor);
        service.setOnFailed(event -> {
            // Every failure is logged, but a message dialog appears only when the exception
            // matches the template_engine_old error.
            final Throwable e = event.getSource().getException();
            log.log(Level.SEVERE, "Can't download library", e);
           if (MementoAPI.MementoRequestException.thisError(e, "template_engine_old")) {
                OldVersionMessageDialog.showMessage(CommonStrings.getString("library.download"),
                        cloudDescriptor.mModel.mTitle,
                        CommonStrings.getString("download.error.old_version.text"));
            }
        });
        // On success, the main controller opens the library described by the same descriptor.
        service.setOnSucceeded(event -> mainController.openLibrary(cloudDescriptor));
        // The progress dialog is built around the service before the service is started, and the
        // app applies its theme to it.
        downloadDialog = new ProgressDialog(service);
        downloadDialog.setTitle(CommonStrings.getString("library.download"));
        downloadDialog.setHeaderText(cloudDescriptor.mModel.mTitle);
        MementoApp.app.initTheme(downloadDialog);
        service.start();

        // The analytics event is sent when the download starts, whatever its outcome.
        MementoApp.app.gaEventHit("feature", "download_library", null);
    }
}
