/*
 * Models a named entry filter as a root group of filter items, each pairing a field template uuid
 * with rules that test one EntryField. filter builds a Predicate<Entry> from the root group's
 * direct items, joins them by AND or OR, and keeps the entries that match. Filters convert to and
 * from two JSON forms. The script form holds group plus items of t and r, and is read back against
 * a map of known field templates. The export form adds id, name and the rule class name rc, so
 * rules can be rebuilt without templates.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFilter implements Serializable, Comparable<LibraryFilter>, ILibraryFilter {

    private String uuid;
    private String name;
    private FilterGroup rootGroup;
    private boolean useAsTab;

    public LibraryFilter(String uuid, String name, FilterGroup rootGroup) {
        this.uuid = uuid;
        this.name = name;
        this.rootGroup = rootGroup;
    }

    public String getName() {
        return name;
    }

    public FilterGroup getRootGroup() {
        return rootGroup;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isUseAsTab() {
        return useAsTab;
    }

    public void setUseAsTab(boolean useAsTab) {
        this.useAsTab = useAsTab;
    }

    /**
     * One condition: its rules run against the entry's field for templateUUID.
     */
    public static class FilterItem implements Serializable{

        private String templateUUID;
        private IFilterRules rules;

        public FilterItem(String templateUUID, IFilterRules rules) {
            this.templateUUID = templateUUID;
            this.rules = rules;
        }

        public String getTemplateUUID() {
            return templateUUID;
        }
        public IFilterRules getRules() {
            return rules;
        }
    }

    /**
     * The children list is typed Serializable, and the code here reads only its FilterItem
     * children, so any other kind of child is skipped. groupType is 0 for AND and 1 for OR.
     */
    public static class FilterGroup implements Serializable{

        public static int GROUP_BY_AND = 0;
        public static int GROUP_BY_OR = 1;

        private int groupType;
        private List<Serializable> childs;

        public FilterGroup(int groupType) {
            this.childs = new ArrayList<>();
            this.groupType = groupType;
        }

        /**
         * Leaves groupType at 0, which is GROUP_BY_AND.
         */
        public FilterGroup(FilterItem filterItem) {
            this.childs = new ArrayList<>();
            this.childs.add(filterItem);
        }

        public List<Serializable> getChilds() {
            return childs;
        }

        public int getGroupType() {
            return groupType;
        }
    }

    /**
     * Gives a new filter a random uuid, an empty name and an empty AND root group.
     */
    public static LibraryFilter create(){
        return new LibraryFilter(UUID.randomUUID().toString(), "", new FilterGroup(FilterGroup.GROUP_BY_AND));
    }

    /**
     * Collects the uuids of the direct FilterItem children into a set, so a field used twice
     * appears once.
     */
    public Set<String> getUsedFieldUUIDs(){
        return rootGroup.getChilds().stream().filter(g -> g instanceof FilterItem).map(i -> ((FilterItem)i).getTemplateUUID()).collect(Collectors.toSet());
    }

    /**
     * Folds the direct FilterItem children from left to right into one predicate; for items A, B
     * and C under OR, the result is (A or B) or C. Returns null when there are no items, and
     * filter treats that as matching everything.
     */
    protected java.util.function.Predicate<Entry> createPredicate(){
        Predicate<Entry> predicate = null;
        for (Object c : rootGroup.getChilds()){
            if (c instanceof FilterItem){
                EntryPredicate ep = new EntryPredicate((FilterItem)c);
                if (predicate == null){
                    predicate = ep;
                }else {
                    if (rootGroup.getGroupType() == FilterGroup.GROUP_BY_AND) {
                        predicate = predicate.and(ep);
                    }else if (rootGroup.getGroupType() == FilterGroup.GROUP_BY_OR) {
                        predicate = predicate.or(ep);
                    }
                }
            }
        }
        return predicate;
    }

    /**
     * Removes through the iterator so items can be dropped during the loop; every item for the
     * field is removed, not just the first.
     */
    public void deleteFilterItemByField(String fieldUUID) {
        Iterator<Serializable> iterator = rootGroup.getChilds().iterator();
        while (iterator.hasNext()){
            Serializable fi = iterator.next();
            if ((fi instanceof FilterItem) && ((FilterItem)fi).templateUUID.equals(fieldUUID)){
                iterator.remove();
            }
        }
    }

    /**
     * An entry that lacks the template's field passes; only entries that have the field are tested
     * by the rules.
     */
    public static class EntryPredicate implements Predicate<Entry>{

        private Predicate<EntryField> fieldPredicate;
        private String templateUUID;

        public EntryPredicate(FilterItem filterItem) {
            this.fieldPredicate = filterItem.getRules();
            this.templateUUID = filterItem.getTemplateUUID();
        }

        @Override
        public boolean test(Entry entry) {
            EntryField field = entry.getField(templateUUID);
            return field != null ? fieldPredicate.test(field) : true;
        }
    }

    @Override
    public int compareTo(LibraryFilter libraryFilter) {
        return TextUtils.compareWithCollator(name, libraryFilter.name);
    }

    /**
     * With no items, the input list itself is returned rather than a copy. Otherwise a new list
     * holds the entries that pass, in their original order.
     */
    public List<Entry> filter(List<Entry> entries){
        Predicate<Entry> predicate = createPredicate();
        if (predicate == null){
            return entries;
        }
        return entries.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Looks up the field map of the lookup's library and reads options.filter as a script filter
     * over it.
     */
    public static LibraryFilter lookupFilter(LookupFieldController.LookupFieldJsonOptions options){
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(options.libraryId);
        return scriptFilter(options.filter, fields);
    }

    public static LibraryFilter scriptFilter(Trigger trigger, Map<String, FieldTemplate> fields){
        return scriptFilter(trigger.getFilter(), fields);
    }

    public static LibraryFilter widgetFilter(Widget widget, Map<String, FieldTemplate> fields){
        return scriptFilter(widget.getFilter(), fields);
    }

    /**
     * Returns null for null or empty input. It reads group (AND by default) and the items array.
     * Each item's r string is parsed into the same class as the default rules of the field
     * controller's filter. Items whose uuid is not in fields, or whose controller has no filter,
     * are dropped without notice: for example, two items where one names a field missing from the
     * map give a filter with one item. A missing items key or malformed JSON throws JSONException.
     */
    private static LibraryFilter scriptFilter(String jsonString, Map<String, FieldTemplate> fields){

        if (StringUtils.isEmpty(jsonString)) return null;

        JSONObject json = new JSONObject(jsonString);

        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = json.optInt("group", FilterGroup.GROUP_BY_AND);
        JSONArray itemsArray = json.getJSONArray("items");
        for (int i=0; i!=itemsArray.length(); i++) {
            String templateUUID = itemsArray.getJSONObject(i).getString("t");
            if (fields.containsKey(templateUUID)) {
                IFieldFilter defaultFieldFilter = fields.get(templateUUID).getController().getFilter();
                if (defaultFieldFilter != null) {
                    IFilterRules rule = ModelUtils.gson.fromJson(itemsArray.getJSONObject(i).getString("r"), defaultFieldFilter.createDefaultRules().getClass());
                    filter.rootGroup.getChilds().add(new FilterItem(templateUUID, rule));
                }
            }
        }

        return filter;
    }

    /**
     * Writes group and one object of t and r for each direct FilterItem, where r holds the rules
     * as a Gson JSON string; scriptFilter reads this form back. Items that fail to build become
     * null and are filtered out.
     */
    public String toScriptFilterJSON(){
        return new JSONObject()
                .put("group", rootGroup.groupType)
                .put("items", new JSONArray(
                        rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
                            try {
                                return new JSONObject()
                                        .put("t", ((FilterItem)f).templateUUID)
                                        .put("r", ModelUtils.gson.toJson(((FilterItem)f).rules));
                            } catch (JSONException e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(Collectors.toList())
                ))
                .toString();
    }

    /**
     * Like the script form, but adds id, name and rc, the fully qualified rules class, which
     * importFilter needs to rebuild rules without field templates.
     */
    public String toExportFilterJSON(){
        return new JSONObject()
                .put("group", rootGroup.groupType)
                .put("id", uuid)
                .put("name", name)
                .put("items", new JSONArray(
                        rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
                            try {
                                return new JSONObject()
                                        .put("rc", ((FilterItem)f).rules.getClass().getName())
                                        .put("t", ((FilterItem)f).templateUUID)
                                        .put("r", ModelUtils.gson.toJson(((FilterItem)f).rules));
                            } catch (JSONException e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(Collectors.toList())
                ))
                .toString();
    }

    /**
     * Reads back the form written by toExportFilterJSON. id defaults to a new random uuid, while
     * name, items, t, rc and r are required and throw JSONException when absent. The rules class
     * is loaded by name without being initialized and must implement IFilterRules, or asSubclass
     * throws ClassCastException. An unknown class name is rethrown as a RuntimeException, which
     * stops the whole import.
     */
    public static LibraryFilter importFilter(String jsonString){

        if (StringUtils.isEmpty(jsonString)) return null;

        JSONObject json = new JSONObject(jsonString);

        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = json.optInt("group", FilterGroup.GROUP_BY_AND);
        filter.uuid = json.optString("id", UUID.randomUUID().toString());
        filter.name = json.getString("name");
        JSONArray itemsArray = json.getJSONArray("items");
        for (int i=0; i!=itemsArray.length(); i++) {
            String templateUUID = itemsArray.getJSONObject(i).getString("t");
            String ruleClassName = itemsArray.getJSONObject(i).getString("rc");
            try {
                Class<? extends IFilterRules> ruleClass = Class.forName(ruleClassName, false, LibraryFilter.class.getClassLoader()).asSubclass(IFilterRules.class);
                IFilterRules rule = ModelUtils.gson.fromJson(itemsArray.getJSONObject(i).getString("r"), ruleClass);
                filter.rootGroup.getChilds().add(new FilterItem(templateUUID, rule));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return filter;
    }
}
