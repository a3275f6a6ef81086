/*
 * Fills the About dialog's labels once, on FXML initialization, from the running application's
 * properties and the JVM: product version, a formatted build line, Java version, VM name, maximum
 * heap size and whether the lite edition is running. A link handler passes the product site
 * address to URIUtils.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.HyperlinkLabel;

public class AboutDialogController extends AnchorPane implements Initializable {
    public Label version;
    public Label build;
    public Label jre;
    public Label jvm;
    public Label liteVersion;
    public Label heap;
    public ImageView appLogoImageView;
    public Label appNameLabel;
    public Label appNameLabel2;
    public HyperlinkLabel webLinkLabel;

    public AboutDialogController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        version.setText("Memento Database Desktop " + MementoApp.app.getProperties().getProperty("version"));
        build.setText(getBuildString());
        jre.setText("JRE: " + System.getProperty("java.version"));
        jvm.setText("JVM: " + ManagementFactory.getRuntimeMXBean().getVmName());
        // Reports the heap ceiling (maxMemory), not current use; byteCountToDisplaySize rounds
        // down to whole units, so 1.9 GB shows as "1 GB".
        heap.setText("Memory: " + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));
        liteVersion.setVisible(MementoApp.app.isLite());
    }

    public static String getBuildString() {
        // The "build" resource string is a format template with two arguments, filled with
        // build_number then build_time; the method is static, so it needs no dialog instance.
        return String.format(CommonStrings.getString("build"),
                MementoApp.app.getProperties().getProperty("build_number"),
                MementoApp.app.getProperties().getProperty("build_time"));
    }

    public void openMementoSite(ActionEvent actionEvent) {
        URIUtils.openURI("http://dbvendor.example");
    }
}
