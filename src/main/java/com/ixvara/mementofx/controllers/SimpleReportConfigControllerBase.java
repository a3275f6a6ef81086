/*
 * Shared setup for the simple report configuration forms. init wires the field selector to offer
 * only fields whose controller can hold a value, binds the report name and favorites flag two-way
 * to the template, and adds page and title bean properties. Subclasses call it first and then add
 * their own sheets. getFieldByNumber resolves a stored field number against the selector's fields.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.SimpleReportTemplateBase;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PropertySheet;

public class SimpleReportConfigControllerBase extends AnchorPane {

    public FieldSelectorController fieldSelectionController;
    public TextField reportName;
    public CheckBox reportFavorites;
    public PropertySheet pageProperties;
    public PropertySheet titleProperties;

    /**
     * Because of the bidirectional bindings and bean properties, every edit lands in
     * reportListItem at once. Nothing is copied back on close.
     */
    public void init(LocalLibrary library, SimpleReportTemplateBase reportListItem) {

        fieldSelectionController.init(library, reportListItem.getFields(),
                "sort.available_fields", "report.fields.display", f -> f.getController().isCanHaveValue());

        reportName.textProperty().bindBidirectional(reportListItem.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional(reportListItem.favoritesProperty());

        //
        //document
        //
        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageType",
                CommonStrings.getString("report.property.pageType")));
        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageOrientation",
                CommonStrings.getString("report.property.pageOrientation")));

        //
        //title
        //
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "titleFont",
                CommonStrings.getString("report.property.font")));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "titleColor",
                CommonStrings.getString("report.property.color")));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "titleAlignment",
                CommonStrings.getString("report.property.horizontalAlignment")));
    }

    /**
     * Returns the first selector field whose number equals n, or null when none matches.
     * Objects.equals treats two null numbers as equal, so a null n matches a field with a null
     * number.
     */
    public FieldTemplate getFieldByNumber(Integer n) {
        return fieldSelectionController.getFields().stream().filter(f -> Objects.equals(f.getNumber(), n)).findFirst().orElse(null);
    }


}
