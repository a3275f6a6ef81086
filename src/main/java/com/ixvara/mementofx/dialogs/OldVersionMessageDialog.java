/*
 * Shows a warning with a caller-supplied title, header and message, offering Cancel and a download
 * button. showMessage blocks until the alert closes. It opens the download address only when the
 * download button was chosen.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class OldVersionMessageDialog extends Alert {

    /**
     * This is an instance field, so showMessage compares the result against this alert's own
     * button by identity.
     */
    private final ButtonType downloadButton = new ButtonType(CommonStrings.getString("update.download"), ButtonBar.ButtonData.OK_DONE);


    public OldVersionMessageDialog() {
        super(AlertType.WARNING);
        getButtonTypes().setAll(ButtonType.CANCEL, downloadButton);
    }

    public static void showMessage(String title, String header, String message){
        OldVersionMessageDialog alert = new OldVersionMessageDialog();
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);

        if(alert.showAndWait().get() == alert.downloadButton){
            URIUtils.openURI("http://product.example/#desktop");
        }
    }


}
