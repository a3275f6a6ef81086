/*
 * Pairs a library filter with the UUID of the library it targets. The constructor takes the filter
 * first and the UUID second.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.filters.ILibraryFilter;

public class SetLibraryQuickFilterEvent {
    private ILibraryFilter filter;
    private String         libUUID;

    public SetLibraryQuickFilterEvent(ILibraryFilter filter, String libUUID) {
        this.filter = filter;
        this.libUUID = libUUID;
    }

    public ILibraryFilter getFilter() {
        return filter;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
