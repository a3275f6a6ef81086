/*
 * Keeps a template's validation rule as JSON under the validation key of its JSON options.
 * addValidationProperty adds an editor that writes the rule back. getValidationRule parses it
 * again. showValidationMessage marks or clears an error on the Control behind a field's node.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.ValidationPropertyItem;
import com.ixvara.mementofx.filters.FieldValidationRule;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;

public interface IValidatedField {

    default void addValidationProperty(FieldPropertiesBuilder builder, FieldTemplate template) {
        // Current options are read fresh and only validation changes, so other options survive; a
        // null rule stores null, clearing validation.
        builder.add(new ValidationPropertyItem("validation", template, getValidationRule(template),
                (rule)-> template.getController().saveJsonOptions(template,
                        template.getController().getJsonOptions(template).setValidation(rule != null ? rule.toJson() : null))));
    }

    default FieldValidationRule getValidationRule(FieldTemplate template) {
        return FieldValidationRule.parse(template.getController().getJsonOptions(template).validation, template);
    }

    /**
     * Override when the field's node wraps its Control; returning null makes showValidationMessage
     * do nothing.
     */
    default Control getControlForValidationDecorator(Node node) {
        //default implementation
        return (node instanceof Control) ? (Control)node : null;
    }

    default void showValidationMessage(Node node, String message) {
        Control control = getControlForValidationDecorator(node);
        if (control == null) {
            return;
        }
        // A null message clears earlier decorations, and any other message shows an error
        // decoration.
        if (message == null) {
            new GraphicValidationDecoration().removeDecorations(control);
        } else {
            new GraphicValidationDecoration().applyValidationDecoration(ValidationMessage.error(control, message));
        }
    }
}
