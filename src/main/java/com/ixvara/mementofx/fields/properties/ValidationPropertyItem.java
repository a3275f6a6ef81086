/*
 * Edits a FieldValidationRule for one field template through a label plus a "..." button that
 * opens a validation dialog. createEditor wraps a new ValidationChoiceEditor whose
 * validationProperty holds the value: setValue writes into it, the sheet observes it, and the
 * dialog result replaces it. A listener rewrites the label with the rule's description, or with
 * the localized "none" text when the value is null.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.ValidationDialog;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class ValidationPropertyItem extends FieldPropertyItem<FieldValidationRule> implements IPropertyEditorCreater {
    /**
     * The template supplies both the context for descriptions and the default rules for a new
     * validation.
     */
    private FieldTemplate template;

    public ValidationPropertyItem(String name, FieldTemplate template,
                                  FieldValidationRule value, Consumer<FieldValidationRule> saver) {
        super(name, FieldValidationRule.class, value, saver);
        this.template = template;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<FieldValidationRule, ValidationChoiceEditor>(
                this,
                new ValidationChoiceEditor(template)) {
            @Override
            public void setValue(FieldValidationRule value) {
                getEditor().validationProperty.set(value);
            }

            @Override
            protected ObservableValue<FieldValidationRule> getObservableValue() {
                return getEditor().validationProperty;
            }
        };
    }

    public static class ValidationChoiceEditor extends HBox {
        private SimpleObjectProperty<FieldValidationRule> validationProperty = new SimpleObjectProperty<>();
        private FieldTemplate template;

        public ValidationChoiceEditor(FieldTemplate template) {
            super(10);
            this.template = template;
            setAlignment(Pos.CENTER_LEFT);

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);
            getChildren().add(button);

            Label label = new Label(getPropertyItemDescription());
            // A large max width together with ALWAYS grow lets the label take all the space left
            // after the button.
            label.setMaxWidth(Integer.MAX_VALUE);
            getChildren().add(label);
            HBox.setHgrow(label, Priority.ALWAYS);

            // Runs on every change, including a change to null.
            validationProperty.addListener((o, oldValue, newValue) -> label.setText(getPropertyItemDescription()));
        }

        private String getPropertyItemDescription() {
            // Null shows "none"; otherwise the inner rule describes itself against the template,
            // so a non-null value must carry a rule, which edit ensures for the values it sets.
            return validationProperty.get() == null ? CommonStrings.getString("none") : validationProperty.get().getRule().description(template);
        }

        protected void edit() {
            // With no current value the dialog starts from a new FieldValidationRule built from
            // the template's default filter rules and a null second argument; cancelling leaves
            // the value unchanged.
            ValidationDialog filterDialog = new ValidationDialog(validationProperty.get() != null ? validationProperty.get() :
                    new FieldValidationRule(template.getController().getFilter().createDefaultRules(), null), template);
            // a result without a rule clears the validation
            filterDialog.showAndWait().ifPresent(validation -> validationProperty.set(validation.getRule() == null ? null : validation));
        }
    }
}
