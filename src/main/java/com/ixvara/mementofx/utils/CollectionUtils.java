package com.ixvara.mementofx.utils;

import java.util.Comparator;
import java.util.List;

public class CollectionUtils {

    /**
     * True when both lists have the same size and the comparator finds each pair of items at the
     * same position equal.
     */
    public static <T> boolean equalLists(List<? extends T> list1, List<? extends T> list2, Comparator<? super T> comparator) {
        // Items are matched by position, so [a, b] and [b, a] differ. A null list throws.
        if (list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            if (comparator.compare(list1.get(i), list2.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }
}
