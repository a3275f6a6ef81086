/*
 * Keeps the proxy and private-server settings as JavaFX properties, reads them from a user config
 * at construction, and pushes them into JVM-wide state. save writes each property back as a
 * string, stores the user config through the app, and then calls apply so the new values take
 * effect at once. apply sets or clears the http and https proxy system properties and the default
 * Authenticator. It then starts the API client with the host chosen by getMementoServerHost and
 * sets the http.agent header.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MementoClientSettings {

    public ObjectProperty<Proxy.Type> type;
    public StringProperty host;
    public IntegerProperty port;
    public BooleanProperty auth;
    public StringProperty login;
    public StringProperty pass;
    public StringProperty privateServerHost;
    public BooleanProperty privateServer;

    public MementoClientSettings(Properties userConfig) {
        // EnumUtils.getEnum returns null for a name that is not a Proxy.Type constant, so type can
        // hold null; apply treats null like DIRECT.
        type = new SimpleObjectProperty<>(
                EnumUtils.getEnum(Proxy.Type.class, userConfig.getProperty("proxy_type", Proxy.Type.DIRECT.name())));
        host = new SimpleStringProperty(userConfig.getProperty("proxy_host"));
        // A missing or non-numeric proxy_port gives 8080, so "abc" becomes 8080.
        port = new SimpleIntegerProperty(NumberUtils.toInt(userConfig.getProperty("proxy_port"), 8080));
        // BooleanUtils.toBoolean is true for "true", "yes" or "on" in any case, and false for null
        // or any other text.
        auth = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("proxy_auth")));
        login = new SimpleStringProperty(userConfig.getProperty("proxy_login"));
        pass = new SimpleStringProperty(userConfig.getProperty("proxy_pass"));
        privateServerHost = new SimpleStringProperty(userConfig.getProperty("private_server_host", null));
        privateServer = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("private_server")));
    }

    public void save(){
        Properties userConfig = MementoApp.app.getUserConfig();
        userConfig.setProperty("proxy_type", type.get().name());
        // getValueSafe writes an empty string for a null value, because Properties.setProperty
        // throws on a null value.
        userConfig.setProperty("proxy_host", host.getValueSafe());
        userConfig.setProperty("proxy_port", String.valueOf(port.intValue()));
        // The value is written as "true" or "false", which the constructor reads back with
        // toBoolean.
        userConfig.setProperty("proxy_auth", BooleanUtils.toStringTrueFalse(auth.get()));
        userConfig.setProperty("proxy_login", login.getValueSafe());
        userConfig.setProperty("proxy_pass", pass.getValueSafe());
        userConfig.setProperty("private_server_host", privateServerHost.getValueSafe());
        userConfig.setProperty("private_server", BooleanUtils.toStringTrueFalse(privateServer.get()));
        MementoApp.app.saveUserConfig();

        // Applying right after saving makes the saved proxy and server take effect without a
        // restart.
        apply();
    }

    public MementoClientSettings apply(){
        // Only an HTTP proxy is installed, with one host and port used for both http and https;
        // SOCKS, DIRECT and null all take the clearing branch.
        if (type.getValue() != null && type.getValue() == Proxy.Type.HTTP){
            System.getProperties().setProperty("https.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("https.proxyPort", String.valueOf(port.intValue()));
            System.getProperties().setProperty("http.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("http.proxyPort", String.valueOf(port.intValue()));

            // Login and password are copied into finals for the anonymous Authenticator, so it
            // keeps the values of this call until apply runs again.
            final String proxyLogin = login.getValueSafe();
            final String proxyPass = pass.getValueSafe();

            if (auth.get()) {
                // The default Authenticator is JVM-wide, so it answers only proxy authentication
                // requests.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(proxyLogin, proxyPass.toCharArray());
                    }
                });
            }
            else{
                // Removes any Authenticator left by an earlier apply that had authentication on.
                Authenticator.setDefault(null);
            }
        }
        else{
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");

            Authenticator.setDefault(null);
        }

        String defaultHost = getMementoServerHost(MementoApp.app.getProperties().getProperty("endpoint"));
        MementoAPI.GET.init(defaultHost);
        System.getProperties().setProperty("http.agent", "Memento/" + MementoApp.app.getProperties().getProperty("version"));

        return this;
    }

    public String getMementoServerHost(String defaultHost) {
        if (privateServer.get()){
            String host = privateServerHost.get();
            if (!host.startsWith("http")){
                host = "http://" + host;
            }
            return host;
        }
        else {
            return "https://" + defaultHost;
        }
    }

}
