/*
 * Keeps only the entries whose title exactly equals the given name.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LibraryFilterByName implements ILibraryFilter {

    private String name;

    public LibraryFilterByName(String name) {
        this.name = name;
    }

    @Override
    public List<Entry> filter(List<Entry> list) {
        // StringUtils.equals is case-sensitive and null-safe, so a null name matches only entries
        // with a null title.
        return list.stream().filter(e -> StringUtils.equals(e.getTitle(), name)).collect(Collectors.toList());
    }

    @Override
    public String getName() {
        // The label joins the localized "entry_name" text and the raw name with ": ".
        return CommonStrings.getString("entry_name") + ": " + name;
    }
}
