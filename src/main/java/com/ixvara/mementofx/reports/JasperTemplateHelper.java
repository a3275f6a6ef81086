package com.ixvara.mementofx.reports;

import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Helpers for report templates made as JasperReports design files.
 */
public class JasperTemplateHelper {

    /**
     * Asks for a JRXML design file, starting in the user's home folder; null when cancelled.
     */
    public static File showChooserTemplateDialog(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import.open_file"));
        // Opens in the user's home folder each time; no earlier folder is remembered.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // Only .jrxml files are offered. The filter label is fixed text, not a translated string.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JasperReports (*.jrxml)", "*.jrxml"));
        return fileChooser.showOpenDialog(window);
    }
}
