/*
 * Builds the editor for a yes/no field filter and turns it back into a rule. createFilterOption
 * offers the template's own yes and no labels with the rule's state selected. saveRule reads the
 * selected index back into a fresh rule, and the rule's test compares the field's boolean value
 * with that state. saveRule finds the choice by the "condition" id, so it only works on nodes
 * built by createFilterOption.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

/**
 * Passes checked or unchecked fields; the choice shows the field's own yes and no labels.
 */
public class BooleanFieldFilter implements IFieldFilter<BooleanFieldFilter.BooleanFieldFilterRule> {

    @Override
    public Node createFilterOption(BooleanFieldFilterRule rule, FieldTemplate template) {
        BooleanFieldController.BooleanProperties prop = BooleanFieldController.BooleanProperties.parse(template);
        // Index 0 is checked, 1 unchecked.
        final ChoiceBox<String> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(prop._yesValue, prop._notValue));
        // A checked rule selects the yes label at index 0; an unchecked rule selects the no label
        // at index 1.
        choiceBox.getSelectionModel().select(rule.checked ? 0 : 1);
        choiceBox.setId("condition");
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        return new VBox(5, choiceBox);
    }

    @Override
    public BooleanFieldFilterRule saveRule(Node filterOptionNode) {
        final BooleanFieldFilterRule rule = createDefaultRules();
        // Any index other than 0 saves as unchecked, including -1 when nothing is selected.
        rule.checked = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex() == 0;
        return rule;
    }

    @Override
    public BooleanFieldFilterRule createDefaultRules() {
        return new BooleanFieldFilterRule();
    }

    public static class BooleanFieldFilterRule implements IFilterRules {
        /**
         * Stored under the short key "c"; a new rule passes checked fields.
         */
        @SerializedName("c")
        private boolean checked = true;

        @Override
        public boolean test(EntryField field) {
            // The cast assumes that the field's template uses a BooleanFieldController.
            return ((BooleanFieldController) field.getTemplate().getController()).getBooleanValue(field) == checked;
        }

        public String description(FieldTemplate template) {
            BooleanFieldController.BooleanProperties prop = BooleanFieldController.BooleanProperties.parse(template);
            // The description is the field's own label for the stored state, not a fixed word.
            return checked ? prop._yesValue : prop._notValue;
        }
    }
}
