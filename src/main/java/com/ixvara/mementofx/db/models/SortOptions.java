/*
 * Holds an ordered list of sort keys, each with a direction. A key is either a field template uuid
 * or one of the special creation-date and manual keys. createComparator chains these keys into one
 * Entry comparator, with earlier keys taking priority. getDescription turns them into readable
 * text, and isSortManually reports whether manual order comes first.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class SortOptions implements Serializable, Cloneable {
    /**
     * Direction values stored as the second element of each pair.
     */
    public static final int SORT_ASC = 1;
    public static final int SORT_DESC = 2;

    public static final String SORT_BY_CREATION_DATE = "sort_by_date";
    public static final String SORT_MANUALLY = "sort_manually";

    /**
     * Each pair holds a key and its direction; position in the list sets priority.
     */
    private List<Pair<String, Integer>> sort = new ArrayList<>();

    public SortOptions(SortOptions options) {
        // Builds new Pair objects, so later changes to either list do not affect the other.
        options.sort.stream().forEach(p -> this.sort.add(new Pair<>(p.getKey(), p.getValue())));
    }

    public SortOptions() {
    }

    public List<Pair<String, Integer>> getSort() {
        return sort;
    }

    public Integer getSortOrder(FieldTemplate field) {
        return findSortField(field).map(Pair::getValue).orElse(null);
    }

    public boolean isExists(FieldTemplate field) {
        return findSortField(field).isPresent();
    }

    private Optional<Pair<String, Integer>> findSortField(FieldTemplate field) {
        return sort.stream().filter(p -> p.getKey().equals(field.getUuid())).findFirst();
    }

    public Set<String> getUsedFieldUUIDs() {
        return sort.stream().map(Pair::getKey).collect(Collectors.toSet());
    }

    public Comparator<Entry> createComparator(Entry firstEntry, Map<String, FieldTemplate> templates) {
        Comparator<Entry> comparator = null;
        for (Pair<String, Integer> s : sort) {
            // Any direction other than SORT_DESC is treated as ascending.
            boolean reverseSort = s.getValue() == SORT_DESC;

            if (SortOptions.SORT_BY_CREATION_DATE.equals(s.getKey())) {
                comparator = appendComparator(comparator, firstEntry.getCreationDateComparator(), reverseSort);
                continue;
            }

            if (SortOptions.SORT_MANUALLY.equals(s.getKey())) {
                // Manual order always uses its own comparator unreversed, whatever the stored
                // direction.
                comparator = appendComparator(comparator, firstEntry.getManualOrderComparator(), false);
                continue;
            }

            FieldTemplate fieldTemplate = templates.get(s.getKey());
            // Keys of fields missing from the templates map are skipped.
            if (fieldTemplate == null) {
                continue;
            }

            // The comparator comes from firstEntry, which must also be present when the list is
            // empty because the fallback below uses it too.
            Comparator<Entry> fieldComparator = firstEntry.getFieldComparator(fieldTemplate.getController(), s.getKey());
            comparator = appendComparator(comparator, fieldComparator, reverseSort);
        }

        // With [(sort_by_date, 2), (fieldX, 1)] the result is creation date descending, then
        // fieldX ascending. An empty list, or one where every key was skipped, gives creation date
        // in ascending order.
        return comparator != null ? comparator : firstEntry.getCreationDateComparator();
    }

    /**
     * Only the appended comparator is reversed, so keys already in the chain keep their direction.
     */
    private Comparator<Entry> appendComparator(Comparator<Entry> comparator, Comparator<Entry> fieldComparator, boolean reverseSort) {
        if (reverseSort) {
            fieldComparator = fieldComparator.reversed();
        }
        return comparator == null ? fieldComparator : comparator.thenComparing(fieldComparator);
    }

    /**
     * Joins readable names with ", ". For example, a creation-date key followed by a field titled
     * Price gives the localized creation-time label, then ", Price". Keys of fields missing from
     * the templates map are dropped.
     */
    public String getDescription(Map<String, FieldTemplate> templates) {
        return sort.stream().map(s -> {
            if (SortOptions.SORT_BY_CREATION_DATE.equals(s.getKey())) {
                return CommonStrings.getString("sort.creation_time");
            }
            if (SortOptions.SORT_MANUALLY.equals(s.getKey())) {
                return CommonStrings.getString("sort.manually");
            }

            if (templates.containsKey(s.getKey())) {
                return templates.get(s.getKey()).getTitle();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    public boolean isSortManually() {
        // Manual sort counts only when it is the first key; an empty list gives false.
        return sort.size() > 0 && SORT_MANUALLY.equals(sort.get(0).getKey());
    }
}
