/*
 * Reuses NumberFieldFilter's condition choice and rule, but edits values with DurationTextField
 * controls made by the field's DurationFieldController. saveRule reads back the same "condition",
 * "text" and "text2" ids that the number filter uses. Because saveRule gets its rule from
 * createDefaultRules, saved rules are DurationFieldFilterRule objects, whose descriptions show
 * durations instead of plain numbers.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.ui.controls.DurationTextField;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

/**
 * The number filter, with values entered and shown as durations in the field's units.
 */
public class DurationFieldFilter extends NumberFieldFilter {

    @Override
    public Node createTextField(NumberFieldFilterRule rule, FieldTemplate template) {
        // The cast assumes that the template uses a DurationFieldController; the control starts
        // with the rule's first value.
        final DurationTextField textField = ((DurationFieldController) template.getController()).createDurationEditTextFields(rule.value, template);
        textField.setId("text");
        return textField;
    }

    @Override
    public Node createTextField2(NumberFieldFilterRule rule, FieldTemplate template, ChoiceBox choiceBox) {
        final DurationTextField textField = ((DurationFieldController) template.getController()).createDurationEditTextFields(rule.value2, template);
        textField.setId("text2");
        // Shown exactly when the number filter would show its second value, i.e. for BETWEEN.
        textField.visibleProperty().bind(super.createTextField2(rule, template, choiceBox).visibleProperty());
        // Managed follows visible, so a hidden second field takes no room. The number filter's
        // field is built only to borrow its visibility binding and is never added to the layout.
        textField.managedProperty().bind(textField.visibleProperty());
        return textField;
    }

    @Override
    public NumberFieldFilterRule saveRule(Node filterOptionNode) {
        final NumberFieldFilterRule rule = createDefaultRules();
        // The index picks the number filter's condition, in the order of that filter's choice.
        rule.conditionType = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.value = ((DurationTextField)filterOptionNode.lookup("#text")).getValue();
        rule.value2 = ((DurationTextField)filterOptionNode.lookup("#text2")).getValue();
        return rule;
    }

    @Override
    public NumberFieldFilterRule createDefaultRules() {
        // saveRule builds its rule here, so this subclass is what gets stored and described.
        return new DurationFieldFilterRule();
    }

    public static class DurationFieldFilterRule extends NumberFieldFilterRule {

        /**
         * longValue drops any fraction, so a value of 90.7 is formatted as 90.
         */
        @Override
        protected String getFilterDescriptionValue(Double value) {
            // The rule has no template here, so the default duration units are used.
            return DurationFieldController.formatDuration(value.longValue(), new DurationFieldController.DurationFieldJsonOptions());
        }
    }
}
