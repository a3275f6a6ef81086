/*
 * Wraps a Properties object of user settings with typed getters and setters. The getters return
 * defaults when a key is absent. Each setter writes its key and then calls save, which stores the
 * whole Properties to config.properties in the app directory.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.text.Font;

import org.apache.commons.lang.BooleanUtils;

public class UserConfigHelper {
    public static final String CONFIG_ENTRY_SAVE_CHECK_UNIQUE = "entry_save_check_unique";
    public static final String CONFIG_LOG_LEVEL = "log_level";
    private static final Logger log = Logger.getLogger(UserConfigHelper.class.getName());
    /**
     * The constructor keeps the given reference, so changes made to it elsewhere are saved too.
     */
    Properties userConfig;
    public UserConfigHelper(Properties userConfig){
        this.userConfig = userConfig;
    }

    public boolean isBetaChannel() {
        // BooleanUtils.toBoolean accepts "true", "on" and "yes" in any case; the default is false.
        return BooleanUtils.toBoolean(userConfig.getProperty("update_beta_channel", "false"));
    }

    public void setBetaChannel(boolean value){
        userConfig.setProperty("update_beta_channel", BooleanUtils.toStringTrueFalse(value));
        save();
    }

    public boolean isSaveEntryCheckUnique() {
        // Unlike the beta flag, only the exact string "true" counts here, and a missing key means
        // true.
        return "true".equals(userConfig.getProperty(CONFIG_ENTRY_SAVE_CHECK_UNIQUE, "true"));
    }

    public MementoThemeSettings getTheme() {
        MementoTheme theme = MementoTheme.BOOTSTRAP;
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, and BOOTSTRAP is kept.
            // theme_font may be null.
            theme = MementoTheme.valueOf(userConfig.getProperty("theme", MementoTheme.BOOTSTRAP.name()));
        } catch (IllegalArgumentException ignored) {}
        return new MementoThemeSettings(theme, userConfig.getProperty("theme_font", null));
    }

    public void setTheme(MementoTheme theme) {
        userConfig.setProperty("theme", theme.name());
        save();
    }

    public void setThemeFont(Font font){
        // Only the family name is stored; size and style are dropped.
        userConfig.setProperty("theme_font", font.getFamily());
        save();
    }

    public void save(){
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        // The stream is closed by try-with-resources, and store rewrites every key into the file.
        // An IOException is only logged, so setters never report a failed save.
        try (FileOutputStream os = new FileOutputStream(configFile)){
            userConfig.store(os, null);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save user config to " + configFile.getPath(), e);
        }
    }
}
