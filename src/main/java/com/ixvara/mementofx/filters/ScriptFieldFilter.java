/*
 * Filters script fields by number or by text. The condition is an index into conditionCode. Less,
 * greater and between compare the field's double value with the entered text parsed as a number;
 * equal, not equal, contains and not contains compare the field's string value without regard to
 * case. createFilterOption and saveRule exchange values through the ids "condition", "text" and
 * "text2". With no SerializedName annotations, Gson writes the rule's fields under their Java
 * names.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.math.NumberUtils;

public class ScriptFieldFilter implements IFieldFilter<ScriptFieldFilter.ScriptFieldFilterRule> {

    /**
     * Array order must match the index constants below, for example "filter.contains" at 4 is
     * CONDITION_CONTAINS.
     */
    private String[] conditionCode = {"filter.less", "filter.greater", "filter.equal", "filter.not_equal", "filter.contains", "filter.not_contains", "filter.empty", "filter.not_empty", "filter.between"};

    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int CONDITION_CONTAINS = 4;
    private static final int CONDITION_NOT_CONTAINS = 5;
    private static final int EMPTY = 6;
    private static final int NOT_EMPTY = 7;
    private static final int BETWEEN = 8;

    @Override
    public Node createFilterOption(ScriptFieldFilterRule rule, FieldTemplate template) {
        final VBox vBox = new VBox(5);
        final ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(choiceBox);

        final TextField textField = new TextField(rule.text);
        textField.setId("text");
        textField.setPrefColumnCount(15);
        vBox.getChildren().add(textField);

        final TextField textField2 = new TextField(rule.text2);
        textField2.setId("text2");
        textField2.setPrefColumnCount(15);
        textField2.managedProperty().bind(textField2.visibleProperty());
        // The second text box is visible only for BETWEEN, and because managed follows visible it
        // takes no space when hidden.
        textField2.visibleProperty().bind(choiceBox.getSelectionModel().selectedIndexProperty().isEqualTo(BETWEEN));
        vBox.getChildren().add(textField2);

        return vBox;
    }

    @Override
    public ScriptFieldFilterRule saveRule(Node filterOptionNode) {
        final ScriptFieldFilterRule rule = createDefaultRules();
        // An unselected box gives -1, which none of test's cases handle, so such a rule keeps
        // every field.
        rule.conditionType = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.text = ((TextField)filterOptionNode.lookup("#text")).getText();
        rule.text2 = ((TextField)filterOptionNode.lookup("#text2")).getText();
        return rule;
    }

    @Override
    public ScriptFieldFilterRule createDefaultRules() {
        return new ScriptFieldFilterRule();
    }

    public static class ScriptFieldFilterRule implements IFilterRules {
        /**
         * The non-null defaults matter because test calls trim and toLowerCase on these strings.
         */
        private String text = "";
        private String text2 = "";
        private int conditionType = CONDITION_LESS;

        @Override
        public boolean test(EntryField field) {
            if(conditionType == EMPTY){
                return field.isEmptyValue();
            }else if(conditionType == NOT_EMPTY){
                return !field.isEmptyValue();
            }

            // Blank or unparsable text becomes 0 here, so a filter text of "abc" with LESS keeps
            // negative values.
            if(isNumberCondition()) {
                double filterValue = NumberUtils.toDouble(text.trim(), 0);

                // Only number conditions need the controller to implement IFieldDoubleValue.
                Double doubleValue = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);

                // A field without a numeric value fails less, greater and between rather than
                // falling through to text comparison.
                if(doubleValue == null) return false;

                if((conditionType == CONDITION_LESS)) {
                    return doubleValue < filterValue;
                } else if((conditionType == CONDITION_GREATER)) {
                    return doubleValue > filterValue;
                } else if((conditionType == BETWEEN)) {
                    // A blank upper bound also becomes 0, so BETWEEN with a positive lower bound
                    // and an empty second box matches nothing.
                    double filterValue2 = NumberUtils.toDouble(text2.trim(), 0);

                    return doubleValue > filterValue && doubleValue < filterValue2;
                }
            }

            // A null string is treated as empty, so a field with no value equals an empty filter
            // text.
            String str = field.getStringValue();

            if(str == null) str = "";

            switch (conditionType){
                case CONDITION_EQUAL:
                    // Case is ignored, so "Apple" equals "apple", but the filter text is not
                    // trimmed as it is for numbers.
                    return str.equalsIgnoreCase(text);
                case CONDITION_NOT_EQUAL:
                    return !str.equalsIgnoreCase(text);
                case CONDITION_CONTAINS:
                    return str.toLowerCase().contains(text.toLowerCase());
                case CONDITION_NOT_CONTAINS:
                    return !str.toLowerCase().contains(text.toLowerCase());
            }
            // Reached only for indexes outside the known conditions, which then match every field.
            return true;
        }

        private boolean isNumberCondition(){
            return conditionType == CONDITION_LESS || conditionType == CONDITION_GREATER || conditionType == BETWEEN;
        }
    }

}
