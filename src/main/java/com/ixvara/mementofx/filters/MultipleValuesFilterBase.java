/*
 * Shared filter for fields compared as sets of values. createFilterOption builds a condition
 * ChoiceBox and a CheckComboBox of allowed values, and saveRule reads them back into a new default
 * rule. The rule's test then compares the field's values with the rule's values as string sets.
 * Subclasses supply the allowed values, which of them to pre-check and how checked items are
 * stored, and in the rule, how field and filter values are read. The ids "condition" and "items"
 * tie createFilterOption to saveRule, so both must change together.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;

public abstract class MultipleValuesFilterBase<O,T extends MultipleValuesFilterBase.FilterMultipleValuesRulesBase> implements IFieldFilter<T> {

    protected abstract List<O> getAllowedValues(FieldTemplate template);

    protected abstract List<O> getSelectedValues(T rule, List<O> fieldValuesList);

    protected StringConverter<O> getValuesStringConverter( FieldTemplate template ){
        return TextUtils.creteStringConverter(Object::toString);
    }

    @Override
    public Node createFilterOption(T rule, FieldTemplate template) {
        ChoiceBox<MultipleValuesConditionTypes> conditionType = new ChoiceBox<>(FXCollections.observableArrayList(Arrays.asList(MultipleValuesConditionTypes.values())));
        // Each condition is shown through the resource key "filter." plus its lowercase name, for
        // example IS_ONE_OF becomes "filter.is_one_of", the same key description uses.
        conditionType.setConverter(TextUtils.creteStringConverter(t -> CommonStrings.getString("filter." + t.name().toLowerCase())));
        conditionType.getSelectionModel().select(rule.getType());
        conditionType.setId("condition");
        conditionType.setPrefWidth(300);

        CheckComboBox<O> comboBox = new CheckComboBox<>(FXCollections.observableArrayList(getAllowedValues(template)));
        // Pre-checks items from the combo's own item list, so the check model is handed instances
        // it already holds.
        getSelectedValues( rule, comboBox.getItems() ).forEach(s -> comboBox.getCheckModel().check(s));

        comboBox.setId("items");
        comboBox.setConverter(getValuesStringConverter(template));
        comboBox.setPrefWidth(300);

        // The value picker is hidden for EMPTY and NOT_EMPTY because those conditions ignore
        // values; it stays managed, so it still takes layout space.
        comboBox.visibleProperty().bind( Bindings.and(
                conditionType.getSelectionModel().selectedItemProperty().isNotEqualTo( MultipleValuesConditionTypes.EMPTY ),
                conditionType.getSelectionModel().selectedItemProperty().isNotEqualTo( MultipleValuesConditionTypes.NOT_EMPTY )
        ));


        return new VBox(5, conditionType, comboBox);
    }

    @Override
    public T saveRule(Node filterOptionNode) {
        // lookup searches the VBox built by createFilterOption, so the node passed here must be
        // that VBox or contain it.
        final MultipleValuesConditionTypes conditionType = (MultipleValuesConditionTypes)((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedItem();

        ObservableList<O> selectedCodes = ((CheckComboBox) filterOptionNode.lookup("#items")).getCheckModel().getCheckedItems();

        // Starting from createDefaultRules keeps the concrete rule subclass that saveRuleItems and
        // the subclasses expect.
        final T rule = createDefaultRules();
        rule.setType(conditionType);
        saveRuleItems(rule, selectedCodes);

        return rule;
    }

    protected abstract void saveRuleItems(T rule, ObservableList<O> selectedItems);


    public enum MultipleValuesConditionTypes {
        IS_ONE_OF, IS_NOT_ONE_OF, EQUAL, NOT_EQUAL, EMPTY, NOT_EMPTY, CONTAINS_ALL
    }

    public static abstract class FilterMultipleValuesRulesBase implements IFilterRules {
        /**
         * Defaults to IS_ONE_OF, and getType also maps a null set through setType or
         * deserialization back to IS_ONE_OF.
         */
        private MultipleValuesConditionTypes type = MultipleValuesConditionTypes.IS_ONE_OF;

        public MultipleValuesConditionTypes getType() {
            return type == null ? MultipleValuesConditionTypes.IS_ONE_OF : type;
        }

        public void setType(MultipleValuesConditionTypes type) {
            this.type = type;
        }

        /**
         * Example with field {"2"} and filter {"1","2"}: IS_ONE_OF is true, IS_NOT_ONE_OF is
         * false, EQUAL is false and CONTAINS_ALL is false. An empty field fails IS_ONE_OF and
         * passes IS_NOT_ONE_OF. An empty filter set passes CONTAINS_ALL.
         */
        public boolean test(EntryField field) {
            final Set<String> fieldValues = getFieldValues(field);
            final Set<String> filterValues = getFilterValues(field.getTemplate());

            switch (getType()){
                case EMPTY: return fieldValues.isEmpty();
                case NOT_EMPTY: return !fieldValues.isEmpty();
                case IS_ONE_OF:
                    for (String v : fieldValues) {
                        if(filterValues.contains(v)) return true;
                    }
                    return false;
                case IS_NOT_ONE_OF:
                    for (String v : fieldValues) {
                        if(filterValues.contains(v)) return false;
                    }
                    return true;
                case EQUAL:
                    return fieldValues.equals(filterValues);
                case NOT_EQUAL:
                    return !fieldValues.equals(filterValues);
                case CONTAINS_ALL:
                    for (String v : filterValues) {
                        if (!fieldValues.contains(v)) return false;
                    }
                    return true;
            }

            // Reached only if a condition constant has no case above.
            return false;
        }

        public String description(FieldTemplate template){
            String desc = CommonStrings.getString("filter."+ getType().name().toLowerCase());

            if(thisRuleWithValue(getType())){
                // Value conditions append the filter values joined with ", ", for example the
                // IS_ONE_OF text followed by "1, 2".
                desc += " " + StringUtils.join(getFilterValues(template), ", ");
            }

            return desc;
        }

        private static boolean thisRuleWithValue(MultipleValuesConditionTypes type){
            return type != MultipleValuesConditionTypes.EMPTY && type != MultipleValuesConditionTypes.NOT_EMPTY;
        }

        protected abstract Set<String> getFieldValues(EntryField field);
        protected abstract Set<String> getFilterValues(FieldTemplate template);
    }

}
