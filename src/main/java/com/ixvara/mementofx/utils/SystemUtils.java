/*
 * Builds the HTTP user-agent string from the platform, app version and JRE, and returns the app
 * data folder under the user's home, creating it when needed.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.controlsfx.tools.Platform;

public class SystemUtils {

    /**
     * Yields "<app>/<version> (<wm>; U; <os>; JRE <java>)". On a platform other than the three
     * handled, wm and os print as "null". The version is read from MementoApp.app, which must
     * already be set.
     */
    public static String getUserAgent(){
        String wm = null;
        String os = null;

        Platform platform = Platform.getCurrent();

        if(platform == Platform.WINDOWS) {
            wm = "Windows";
            os = "Windows NT "+System.getProperty("os.version");
        } else if(platform == Platform.UNIX) {
            wm = "Unix";
            os = "Linux "+System.getProperty("os.arch");
        } else if(platform == Platform.OSX) {
            wm = "Macintosh";
            os = System.getProperty("os.name");
        }

        return String.format("%s/%s (%s; U; %s; JRE %s)", "Memento Database",
                MementoApp.app.getProperties().getProperty("version"), wm, os, System.getProperty("java.version"));
    }

    public static File getAppDir(){
        // The folder is .memento under user.home. forceMkdir creates it and any missing parents,
        // and a failure is rethrown unchecked.
        File appDir = new File(System.getProperty("user.home") + File.separator + ".memento");
        try {
            FileUtils.forceMkdir(appDir);
            return appDir;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
