/*
 * Filters number fields. The condition is stored as an index into conditionCode, which gives both
 * the ChoiceBox item order and the resource keys for descriptions. createFilterOption builds a
 * condition box and two number inputs, with the second shown only for BETWEEN, and saveRule reads
 * them back by id. The rule then tests the double value the field's controller reports.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class NumberFieldFilter implements IFieldFilter<NumberFieldFilter.NumberFieldFilterRule> {

    /**
     * Each key's position must match the index constants below, for example "filter.between" sits
     * at 6 and BETWEEN is 6.
     */
    private static String[] conditionCode = {"filter.less", "filter.greater", "filter.equal", "filter.not_equal", "filter.empty", "filter.not_empty", "filter.between"};

    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int EMPTY = 4;
    private static final int NOT_EMPTY = 5;
    private static final int BETWEEN = 6;

    @Override
    public Node createFilterOption(NumberFieldFilterRule rule, FieldTemplate template) {
        final ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        // Selecting by index works only because the items follow the conditionCode order.
        choiceBox.getSelectionModel().select(rule.conditionType);
        // -1 is the computed size, and the unbounded max width lets the box stretch across the
        // VBox.
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        choiceBox.setId("condition");

        return new VBox(5, choiceBox, createTextField(rule, template), createTextField2(rule, template, choiceBox));
    }

    @NotNull
    public Node createTextField(NumberFieldFilterRule rule, FieldTemplate template) {
        final DoubleTextField textField = new DoubleTextField(rule.value, RealFieldController.format);
        textField.setId("text");
        textField.setPrefWidth(150);

        return textField;
    }

    @NotNull
    public Node createTextField2(NumberFieldFilterRule rule, FieldTemplate template, ChoiceBox choiceBox) {
        final DoubleTextField textField = new DoubleTextField(rule.value2, RealFieldController.format);
        textField.setId("text2");
        textField.setPrefWidth(150);
        // The second bound is visible only for BETWEEN, and because managed is bound to visible it
        // takes no layout space otherwise.
        textField.visibleProperty().bind(choiceBox.getSelectionModel().selectedIndexProperty().isEqualTo(BETWEEN));
        textField.managedProperty().bind(textField.visibleProperty());

        return textField;
    }

    @Override
    public NumberFieldFilterRule saveRule(Node filterOptionNode) {
        final NumberFieldFilterRule rule = new NumberFieldFilterRule();

        // The stored index is -1 if nothing is selected; test then returns false and description
        // falls back to the "unknown" key.
        rule.conditionType = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.value = ((DoubleTextField)filterOptionNode.lookup("#text")).getDoubleValuePrimitive();
        rule.value2 = ((DoubleTextField)filterOptionNode.lookup("#text2")).getDoubleValuePrimitive();

        return rule;
    }

    @Override
    public NumberFieldFilterRule createDefaultRules() {
        return new NumberFieldFilterRule();
    }

    public static class NumberFieldFilterRule implements IFilterRules {
        /**
         * The short JSON names "v", "v2" and "t" are the stored format, so renaming them changes
         * what parse reads back.
         */
        @SerializedName("v")
        protected double value;

        @SerializedName("v2")
        protected double value2;

        @SerializedName("t")
        protected int conditionType = CONDITION_LESS;

        @Override
        public boolean test(EntryField field) {

            // The controller must implement IFieldDoubleValue even for EMPTY and NOT_EMPTY,
            // because this cast runs before those checks.
            Double doubleValue = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);

            // Emptiness comes from the field's own check, not from whether a double value exists.
            if(conditionType == EMPTY){
                return field.isEmptyValue();
            }else if(conditionType == NOT_EMPTY){
                return !field.isEmptyValue();
            }

            // A field with no numeric value fails every comparison, NOT_EQUAL included.
            if(doubleValue == null) return false;

            switch (conditionType){
                case CONDITION_GREATER:
                    return doubleValue > value;
                case CONDITION_LESS:
                    return doubleValue < value;
                case CONDITION_EQUAL:
                    // Equality is exact on doubles, with no tolerance.
                    return doubleValue == value;
                case CONDITION_NOT_EQUAL:
                    return doubleValue != value;
                case BETWEEN:
                    // Both ends are exclusive: with 1 and 5, values 2 and 4.5 match but 1 and 5 do
                    // not; if value2 is not above value, nothing matches.
                    return doubleValue > value && doubleValue < value2;
            }

            return false;
        }

        public double getValue() {
            return value;
        }

        public String description(FieldTemplate template){
            // An index outside the array falls back to the "unknown" resource key.
            String desc = CommonStrings.getString(conditionType >= 0 && conditionType < conditionCode.length ? conditionCode[conditionType] : "unknown");

            if(thisRuleWithValue(conditionType)) {
                // The numbers use Double.toString, so LESS with 10 reads as the less text plus
                // "10.0", and BETWEEN 1 and 5 adds "1.0 & 5.0".
                desc += " " + getFilterDescriptionValue(value);

                if(conditionType == BETWEEN) {
                    desc += " & " + getFilterDescriptionValue(value2);
                }

            }

            return desc;
        }

        /**
         * Overridable hook for value formatting, boxing the primitive so it can use
         * Double.toString.
         */
        protected String getFilterDescriptionValue(Double value){
            return value.toString();
        }

        private static boolean thisRuleWithValue(int type){
            return type != EMPTY && type != NOT_EMPTY;
        }
    }
}
