/*
 * Plugs tags fields into MultipleValuesFilterBase. The values offered are the library's existing
 * tags in collator order. A stored rule is shown by matching its tags against that list, and a new
 * selection is saved as an ordered set. The rule class gives FilterMultipleValuesRulesBase the
 * field's tags and the stored set to compare.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class TagsFieldFilter extends MultipleValuesFilterBase<String, TagsFieldFilter.LibraryFilterTagsRule> {

    @Override
    protected List<String> getAllowedValues(FieldTemplate template) {
        // Every tag used in the library's entries, in collation order.
        return ((TagsFieldController) template.getController()).getExistsTags(template).stream()
                .sorted(TextUtils::compareWithCollator).collect(Collectors.toList());
    }

    @Override
    protected List<String> getSelectedValues(LibraryFilterTagsRule rule, List<String> fieldValuesList) {
        // Stored tags that are no longer used in the library are left out of the selection.
        return fieldValuesList.stream().filter(rule.tags::contains).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(LibraryFilterTagsRule rule, ObservableList<String> selectedItems) {
        // A LinkedHashSet keeps the selection order and drops duplicate tags.
        rule.tags = new LinkedHashSet<>(selectedItems);
    }

    @Override
    public LibraryFilterTagsRule createDefaultRules() {
        return new LibraryFilterTagsRule();
    }

    public static class LibraryFilterTagsRule extends FilterMultipleValuesRulesBase {

        @SerializedName("tags")
        protected Set<String> tags = new LinkedHashSet<>();

        protected Set<String> getFieldValues(EntryField field) {
            // The field's tag list is copied into a HashSet, so duplicate tags count once.
            return new HashSet<>(((TagsFieldController) field.getTemplate().getController()).getTags(field));
        }

        protected Set<String> getFilterValues(FieldTemplate template) {
            return tags;
        }

        /**
         * Returns the same rule so calls can be chained to build a rule in code, without the
         * editor.
         */
        public LibraryFilterTagsRule addTag(String tag) {
            tags.add(tag);
            return this;
        }
    }
}
