package com.ixvara.droidbase.lib;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The pages of an entry's layout, kept as JSON in the library options. Each page lists the numbers
 * of its fields and the master libraries whose related entries it shows; one page is the default.
 */
public class EntryPages {

    /**
     * One shared instance, as Gson is thread-safe once built.
     */
    private static final Gson gson = new Gson();

    /**
     * Gson stores fields under their Java names, so renaming any underscore field changes the
     * stored options format.
     */
    private List<EntryPage> _pages = new ArrayList<>();

    /**
     * Page by page: a new entry is filled one page at a time.
     */
    private boolean _steps;

    /**
     * Empty or missing JSON gives no pages at all.
     */
    public static EntryPages fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return new EntryPages();
        }
        // Keys missing from the JSON keep the empty lists the classes start with.
        return gson.fromJson(json, EntryPages.class);
    }

    public String toJsonString() {
        return gson.toJson(this);
    }

    /**
     * The indexes are copied into the page's own list, so later changes to the argument do not
     * reach the page.
     */
    public static EntryPage createDefaultPage(List<Integer> fieldIndexes) {
        EntryPage page = new EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        page._default = true;
        page._fieldIndexes.addAll(fieldIndexes);
        return page;
    }

    public List<EntryPage> getPages() {
        return _pages;
    }

    public void addPage(EntryPage page) {
        _pages.add(page);
    }

    /**
     * No pages at all also counts as a single page.
     */
    public boolean isSinglePage() {
        return _pages.size() <= 1;
    }

    public boolean isSteps() {
        return _steps;
    }

    public void setSteps(boolean steps) {
        this._steps = steps;
    }

    /**
     * The page marked default, or the first page when none is marked; null with no pages.
     */
    public EntryPage getDefaultPage() {
        // With pages A, B(default) this gives B; with neither marked it gives A.
        return _pages.stream().filter(EntryPage::isDefault).findFirst().orElse(_pages.isEmpty() ? null : _pages.get(0));
    }

    public void setDefaultPage(EntryPage page) {
        // Pages are compared by identity. A page that is not in the list clears every mark, and
        // getDefaultPage then falls back to the first page.
        _pages.forEach(p -> p._default = (p == page));
    }

    /**
     * The page showing the related entries of the master library; a library not placed on any page
     * goes to the default page.
     */
    public EntryPage getPageForMasterLibrary(String libUUID) {
        // The first page listing the library wins. With no pages this gives null.
        return _pages.stream().filter(p -> p._masterLibraries.contains(libUUID)).findFirst().orElse(getDefaultPage());
    }

    public static class EntryPage implements ITitledObject {
        public String _title;
        public boolean _default;
        public List<Integer> _fieldIndexes = new ArrayList<>();
        public List<String> _masterLibraries = new ArrayList<>();
        /**
         * Master libraries placed on this page whose related entries are not shown.
         */
        public List<String> _invisibleMasterLibraries = new ArrayList<>();
        /**
         * Master libraries placed on this page whose aggregations are not shown.
         */
        public List<String> _hideAggrMasterLibraries = new ArrayList<>();

        @Override
        public String getTitle() {
            return _title;
        }

        public boolean isDefault() {
            return _default;
        }

        public void addMasterLibrary(String libUUID) {
            // Keeps the list free of duplicates, so the single removal in removeMasterLibrary
            // takes the library off the page fully.
            if (!_masterLibraries.contains(libUUID)) {
                _masterLibraries.add(libUUID);
            }
        }

        public void removeMasterLibrary(String libUUID) {
            _masterLibraries.remove(libUUID);
        }
    }
}
