/*
 * Reuses the single-choice filter controls and condition logic for multi-choice fields, changing
 * only the default rule and how a field's values are read.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.util.Set;
import java.util.stream.Collectors;

public class MultiChoiceFieldFilter extends SingleChoiceFieldFilter {

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new MultiChoiceFieldFilterRule();
    }

    //rules for multiple items fields
    public static class MultiChoiceFieldFilterRule extends SingleChoiceFieldFilterRule {

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // Each selected item code becomes a string, so the inherited test compares it with the
            // rule's codes, which are converted the same way.
            return ((MultiChoiceFieldController)field.getTemplate().getController()).getSelectedItemCodes(field)
                    .stream().map(Object::toString).collect(Collectors.toSet());
        }

    }
}
