/*
 * Backs a dialog that edits proxy and server settings. On initialize it loads a
 * MementoClientSettings from the app's user config and binds the form controls to its properties,
 * so edits in the fields go straight into that object and this class has no separate save step.
 * Disable bindings grey out the host, port and auth controls unless manual proxy is chosen, and
 * grey out login and password unless auth is also ticked. Callers read the edited object through
 * getMementoClientSettings once initialize has run.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoClientSettings;

import java.net.Proxy;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.util.converter.NumberStringConverter;

public class ProxySettingsDialogController extends AnchorPane implements Initializable {

    public RadioButton noProxy;
    public RadioButton manualProxy;
    public TextField proxyHost;
    public TextField proxyPort;
    public CheckBox proxyAuth;
    public TextField proxyLogin;
    public TextField proxyPass;
    public RadioButton cloudServer;
    public RadioButton privateServer;
    public TextField privateServerHost;
    private MementoClientSettings mementoClientSettings;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        proxyHost.disableProperty().bind(manualProxy.selectedProperty().not());
        proxyPort.disableProperty().bind(manualProxy.selectedProperty().not());
        proxyAuth.disableProperty().bind(manualProxy.selectedProperty().not());
        // Login is disabled when the auth checkbox is itself disabled (no manual proxy) or is
        // unticked, so with manual proxy on and auth off it stays disabled.
        proxyLogin.disableProperty().bind(Bindings.or(proxyAuth.disableProperty(), proxyAuth.selectedProperty().not()));
        proxyPass.disableProperty().bind(Bindings.or(proxyAuth.disableProperty(), proxyAuth.selectedProperty().not()));

        mementoClientSettings = new MementoClientSettings(MementoApp.app.getUserConfig());
        proxyHost.textProperty().bindBidirectional(mementoClientSettings.host);
        proxyLogin.textProperty().bindBidirectional(mementoClientSettings.login);
        proxyPass.textProperty().bindBidirectional(mementoClientSettings.pass);
        proxyAuth.selectedProperty().bindBidirectional(mementoClientSettings.auth);

        // Grouping is turned off so a port such as 8080 shows as "8080" and not "8,080", and typed
        // digits parse back into the numeric port property.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setGroupingUsed(false);
        proxyPort.textProperty().bindBidirectional(mementoClientSettings.port, new NumberStringConverter(numberFormat));

        // The initial selection is set before the listeners are added, so it does not write the
        // type back. Any type other than DIRECT or HTTP leaves both buttons unselected.
        noProxy.setSelected(mementoClientSettings.type.get() == Proxy.Type.DIRECT);
        manualProxy.setSelected(mementoClientSettings.type.get() == Proxy.Type.HTTP);

        // Only the newly selected button writes the type; the deselection of the other button is
        // ignored, so each switch sets the type once.
        noProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
                mementoClientSettings.type.setValue(Proxy.Type.DIRECT);
        });
        manualProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
                mementoClientSettings.type.setValue(Proxy.Type.HTTP);
        });

        // The private server host field can be edited only while the cloud option is not selected.
        privateServerHost.disableProperty().bind(cloudServer.selectedProperty());
        privateServerHost.textProperty().bindBidirectional(mementoClientSettings.privateServerHost);
        // The radios are set from the stored flag before the one-way bind below, because binding
        // first would overwrite the stored value with the button's current unselected state.
        privateServer.setSelected(mementoClientSettings.privateServer.get());
        cloudServer.setSelected(!mementoClientSettings.privateServer.get());
        mementoClientSettings.privateServer.bind(privateServer.selectedProperty());
    }

    /**
     * Returns the instance created in initialize, or null if initialize has not run.
     */
    public MementoClientSettings getMementoClientSettings() {
        return mementoClientSettings;
    }
}
