/*
 * Fills the property editor for one report column: it shows the field title, sets a
 * FieldsPropertyEditorFactory on the sheet, adds the items that the ColumnPropertiesBase creates,
 * and wires the delete button to the caller's handler.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class ReportColumnPropertyController extends VBox {
    public Label columnTitle;
    public PropertySheet columnProperties;
    public Button deleteButton;

    public void init(FieldTemplate fieldTemplate, ColumnPropertiesBase properties, EventHandler<ActionEvent> deleteCallback) {
        columnTitle.setText(fieldTemplate.getTitle());
        columnProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        // Items are appended, so calling init again adds a second set.
        columnProperties.getItems().addAll(properties.createPropertySheetItems());
        deleteButton.setOnAction(deleteCallback);
    }
}
