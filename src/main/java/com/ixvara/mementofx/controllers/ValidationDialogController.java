/*
 * Edits one field validation rule. init shows the field filter's editor and the optional custom
 * message, and getResult builds a new rule from them. init must be called first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.filters.IFieldFilter;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;

public class ValidationDialogController extends BorderPane {

    public BorderPane root;
    public TextField message;
    public CheckBox customMessage;

    private IFieldFilter filter;
    private Node filterNode;

    public void init(FieldValidationRule rule, FieldTemplate template) {
        filter = template.getController().getFilter();
        filterNode = filter.createFilterOption(rule.createFilterItem(template).getRules(), template);
        root.setCenter(filterNode);
        message.setText(rule.getMsg());
        customMessage.setSelected(StringUtils.isNotEmpty(rule.getMsg()));
        // The message shows only while the box is checked; binding managed to visibility means the
        // hidden field takes no space.
        message.visibleProperty().bind(customMessage.selectedProperty());
        message.managedProperty().bind(message.visibleProperty());
    }

    public FieldValidationRule getResult() {
        // An unchecked box gives a null message even if text was typed.
        return new FieldValidationRule(filter.saveRule(filterNode), customMessage.isSelected() ? message.getText() : null);
    }
}
