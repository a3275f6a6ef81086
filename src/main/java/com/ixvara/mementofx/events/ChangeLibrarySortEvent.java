/*
 * Carries new sort options for the library with the given UUID. Both values are set in the
 * constructor and only read through getters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.SortOptions;

public class ChangeLibrarySortEvent {
    private String libUUID;
    private SortOptions sortOptions;

    public ChangeLibrarySortEvent(String libUUID, SortOptions sortOptions) {
        this.libUUID = libUUID;
        this.sortOptions = sortOptions;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }
}
