/*
 * Plugs link fields into MultipleValuesFilterBase. The values offered are the entries of the
 * linked library, sorted by title. A stored rule is shown by matching its uuids against those
 * entries, and a new selection is saved back as an ordered set of uuids. The rule class supplies
 * the field's linked uuids and the stored set to FilterMultipleValuesRulesBase, which compares
 * them.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

/**
 * Filters a link field by the entries it links to, chosen from the linked library.
 */
public class EntryFieldFilter extends MultipleValuesFilterBase<Entry, EntryFieldFilter.EntryFieldFilterRule> {

    @Override
    protected List<Entry> getAllowedValues(FieldTemplate template) {
        String slaveLibraryUUID = LinkToEntryFieldController.getSlaveLibraryUUID(template);
        // A template without a linked library offers no entries.
        if (slaveLibraryUUID == null) return Collections.emptyList();
        return ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibraryUUID).values().stream()
                .sorted((e1, e2) -> TextUtils.compareWithCollator(e1.getTitle(), e2.getTitle()))
                .collect(Collectors.toList());
    }

    @Override
    protected List<Entry> getSelectedValues(EntryFieldFilterRule rule, List<Entry> fieldValuesList) {
        // Stored uuids that match no offered entry, such as deleted entries, are left out of the
        // selection.
        return fieldValuesList.stream().filter(e -> rule.entries.contains(e.getUUID())).collect(Collectors.toList());
    }

    @Override
    protected StringConverter<Entry> getValuesStringConverter(FieldTemplate template) {
        return TextUtils.creteStringConverter(Entry::getTitle);
    }

    @Override
    protected void saveRuleItems(EntryFieldFilterRule rule, ObservableList<Entry> selectedItems) {
        // Entries are kept by uuid, so renamed entries still match.
        rule.entries = selectedItems.stream().map(Entry::getUUID).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public EntryFieldFilterRule createDefaultRules() {
        return new EntryFieldFilterRule();
    }

    public static class EntryFieldFilterRule extends FilterMultipleValuesRulesBase {

        /**
         * Stored under the key "e"; a LinkedHashSet keeps the order in which entries were
         * selected.
         */
        @SerializedName("e")
        protected Set<String> entries = new LinkedHashSet<>();

        protected Set<String> getFieldValues(EntryField field) {
            List<String> refs = ((LinkToEntryFieldController) field.getTemplate().getController()).getSlaveEntryUUIDs(field);
            // A field with no link list counts as linking to nothing; the copy into a HashSet
            // removes duplicate uuids.
            return refs == null ? Collections.emptySet() : new HashSet<>(refs);
        }

        protected Set<String> getFilterValues(FieldTemplate template) {
            return entries;
        }
    }
}
