/*
 * Filters a list of entries and gives the filter a display name.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

public interface ILibraryFilter {
    List<Entry> filter(List<Entry> list);

    String getName();
}
