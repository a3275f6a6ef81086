/*
 * Fills the editor for one report column's aggregation. It shows the field template's title, adds
 * four property sheet rows built by BeanUtils.createBeanProperty for the item's calculation,
 * position, title and titlePosition with localized labels, and hands the delete button's action to
 * the caller's handler.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.controlsfx.control.PropertySheet;

public class ReportColumnAggregationController {
    public Label columnTitle;
    public Button deleteButton;
    public PropertySheet aggregationProperties;

    /**
     * Each call appends four more rows, so init is meant to run once per controller.
     */
    public void init(FieldTemplate fieldTemplate, TableReportTemplate.AggregationItem aggregationItem, EventHandler<ActionEvent> deleteCallback) {
        columnTitle.setText(fieldTemplate.getTitle());
        aggregationProperties.getItems().add(BeanUtils.createBeanProperty(aggregationItem, "calculation", CommonStrings.getString("report.aggregation.function")));
        aggregationProperties.getItems().add(BeanUtils.createBeanProperty(aggregationItem, "position", CommonStrings.getString("report.aggregation.position")));
        aggregationProperties.getItems().add(BeanUtils.createBeanProperty(aggregationItem, "title", CommonStrings.getString("title")));
        aggregationProperties.getItems().add(BeanUtils.createBeanProperty(aggregationItem, "titlePosition", CommonStrings.getString("report.aggregation.title_position")));
        // The caller's handler does the removal; this class adds nothing to it.
        deleteButton.setOnAction(deleteCallback);
    }
}
