/*
 * Filters text fields by six conditions: contains, not contains, equal, not equal, empty and not
 * empty. createFilterOption lists the condition titles in conditionCode order, so the selected
 * index is one of the constants below. saveRule stores that index and the text by the ids
 * "condition" and "text". test and description read the same index back.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class StringFieldFilter implements IFieldFilter<StringFieldFilter.StringFieldFilterRule> {

    /**
     * The position of each key is the stored conditionType, and the constants below index this
     * array, so reordering it changes what saved rules mean.
     */
    private static String[] conditionCode = {"filter.contains", "filter.not_contains", "filter.equal", "filter.not_equal", "filter.empty", "filter.not_empty"};

    private static final int CONDITION_CONTAINS = 0;
    private static final int CONDITION_NOT_CONTAINS = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int EMPTY = 4;
    private static final int NOT_EMPTY = 5;

    @Override
    public Node createFilterOption(StringFieldFilterRule rule, FieldTemplate template) {
        // Titles are built in array order, so the index selected here matches the condition
        // constants.
        final ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);

        final TextField textField = new TextField(rule.text);
        textField.setId("text");
        textField.setPrefColumnCount(15);
        // The text is hidden for EMPTY and NOT_EMPTY, which ignore it.
        textField.visibleProperty().bind(choiceBox.getSelectionModel().selectedIndexProperty().lessThan(EMPTY));
        // Managed follows visible, so a hidden text field takes no room.
        textField.managedProperty().bind(textField.visibleProperty());

        return new VBox(5, choiceBox, textField);
    }

    @Override
    public StringFieldFilterRule saveRule(Node filterOptionNode) {
        final StringFieldFilterRule rule = createDefaultRules();
        // This is -1 when nothing is selected; test passes every field for such an index, and
        // description uses the "unknown" key.
        rule.conditionType = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.text = ((TextField)filterOptionNode.lookup("#text")).getText();
        return rule;
    }

    @Override
    public StringFieldFilterRule createDefaultRules() {
        return new StringFieldFilterRule();
    }

    public static class StringFieldFilterRule implements IFilterRules {
        private String text = "";
        /**
         * A new rule is "contains" with empty text, and that passes every field.
         */
        private int conditionType = CONDITION_CONTAINS;

        /**
         * Compares the shown text, so encrypted values are matched after decryption. Text
         * comparisons ignore case.
         */
        @Override
        public boolean test(EntryField field) {
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            } else if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            }

            String str = field.getStringValue();
            // A null value is compared as empty text: with empty filter text, EQUAL passes only
            // empty values and CONTAINS passes all of them.
            if (str == null) str = "";
            String filterText = text == null ? "" : text;

            switch (conditionType) {
                case CONDITION_CONTAINS:
                    // toLowerCase uses the default locale on both sides, so containment is
                    // case-blind: "Apple" contains "PP".
                    return str.toLowerCase().contains(filterText.toLowerCase());
                case CONDITION_NOT_CONTAINS:
                    return !str.toLowerCase().contains(filterText.toLowerCase());
                case CONDITION_EQUAL:
                    return str.equalsIgnoreCase(filterText);
                case CONDITION_NOT_EQUAL:
                    return !str.equalsIgnoreCase(filterText);
            }
            // Any condition number outside the known ones passes every field.
            return true;
        }

        public String description(FieldTemplate template) {
            // A number outside the array falls back to the "unknown" string key.
            String desc = CommonStrings.getString(conditionType >= 0 && conditionType < conditionCode.length ? conditionCode[conditionType] : "unknown");
            if (conditionType != EMPTY && conditionType != NOT_EMPTY) {
                // The text is quoted exactly as stored, without trimming.
                desc += " \"" + text + "\"";
            }
            return desc;
        }
    }
}
