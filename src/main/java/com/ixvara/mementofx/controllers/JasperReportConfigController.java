/*
 * Report settings form whose title, favorites flag and template path fields are bound both ways to
 * a report template, so edits write straight into the template. init must run first: it sets up
 * the bindings and stores the scene whose window owns the file chooser.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.JasperReportTemplate;
import com.ixvara.mementofx.reports.JasperTemplateHelper;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class JasperReportConfigController extends AnchorPane {

    public TextField reportName;
    public CheckBox reportFavorites;
    public TextField filePath;

    private Scene scene;

    public void init(Scene scene, LocalLibrary library, JasperReportTemplate reportTemplate) {
        reportName.textProperty().bindBidirectional(reportTemplate.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional(reportTemplate.favoritesProperty());
        filePath.textProperty().bindBidirectional(reportTemplate.templateFileProperty());

        this.scene = scene;
    }

    /**
     * Setting the text also updates the template through the binding. If the chooser is cancelled,
     * the path stays unchanged.
     */
    public void onChangeFilePath(ActionEvent actionEvent) {
        File file = JasperTemplateHelper.showChooserTemplateDialog(scene.getWindow());
        if (file != null) {
            filePath.setText(file.getPath());
        }
    }
}
