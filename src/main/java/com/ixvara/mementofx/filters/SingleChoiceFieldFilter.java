/*
 * Filters single-choice fields on top of MultipleValuesFilterBase. The allowed values are the
 * choice items listed by the field's controller, and the rule stores the integer codes of the
 * checked items. The rule's test compares the field's stored integer content with those codes,
 * both as strings, so code 3 and content 3 both become "3".
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class SingleChoiceFieldFilter extends MultipleValuesFilterBase<ChoiceFieldControllerBase.ChoiceItem, SingleChoiceFieldFilter.SingleChoiceFieldFilterRule> {

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate template) {
        return ((ChoiceFieldControllerBase)template.getController()).listItems(template).list();
    }

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getSelectedValues(SingleChoiceFieldFilterRule rule, List<ChoiceFieldControllerBase.ChoiceItem> fieldValuesList) {
        // Keeps the items from the combo's list whose code is in the rule, so stored codes with no
        // matching item are silently left unchecked.
        return fieldValuesList.stream().filter(o -> rule.codes.contains(o.getCode())).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(SingleChoiceFieldFilterRule rule, ObservableList<ChoiceFieldControllerBase.ChoiceItem> selectedItems) {
        // Collecting into a set collapses duplicate codes.
        rule.codes = selectedItems.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).collect(Collectors.toSet());
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new SingleChoiceFieldFilterRule();
    }

    public static class SingleChoiceFieldFilterRule extends FilterMultipleValuesRulesBase {

        /**
         * "c" is the JSON name of the code set in the stored rule.
         */
        @SerializedName("c")
        protected Set<Integer> codes = new LinkedHashSet<>();

        protected Set<String> getFieldValues(EntryField field){
            // An empty field gives an empty set, so IS_ONE_OF fails and IS_NOT_ONE_OF passes;
            // otherwise the integer content becomes the single value.
            return field.isEmptyValue() ? Collections.emptySet() : Collections.singleton(field.getContent().getIntContent().toString());
        }

        protected Set<String> getFilterValues(FieldTemplate template){
            return codes.stream().map(Object::toString).collect(Collectors.toSet());
        }

        /**
         * Returns the rule so calls can chain, as in addCode(1).addCode(2).
         */
        public SingleChoiceFieldFilterRule addCode(Integer code){
            codes.add(code);
            return this;
        }

    }

}
