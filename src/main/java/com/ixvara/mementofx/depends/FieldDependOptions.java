/*
 * Holds the dependency rules attached to a field template, each naming a master field by index, a
 * dependency type code, and a map from slave state keys to master value sets. Rules are read from
 * the template's depend JSON with fromTemplate, edited through set and the group setters, and
 * written back with save. At display time, getActiveSlaveStates turns a master's current values
 * into the active slave states for one rule, and groupSlaveStates combines the per-rule results by
 * AND or OR. The static types map looks up a type implementation by its code.
 */
package com.ixvara.mementofx.depends;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FieldDependOptions {
    /**
     * Registry of the known dependency types keyed by getCode; Collectors.toMap throws on a
     * duplicate key, so each registered type must return a distinct code.
     */
    public static Map<String, IFieldDependType> types = Arrays.<IFieldDependType>asList(
            new VisibleFieldDependType(),
            new ChoiceContentDependType(),
            new RadioButtonsContentDependType(),
            new CheckBoxesContentDependType(),
            new TreeContentDependType()).stream().collect(Collectors.toMap(IFieldDependType::getCode, type -> type));

    private List<FieldDependOptionItem> options = new ArrayList<>();

    /**
     * Values stored in each rule's groupType; groupSlaveStates combines any value other than
     * GROUP_BY_OR as AND.
     */
    public static final int GROUP_BY_AND = 0;
    public static final int GROUP_BY_OR = 1;

    public FieldDependOptions(List<FieldDependOptionItem> options) {
        this.options = options;
    }

    public FieldDependOptions() {
    }

    public List<FieldDependOptionItem> getOptions() {
        return options;
    }

    public void setOptions(List<FieldDependOptionItem> options) {
    }

    /**
     * The group type is stored per rule but treated as one value for the whole set: the first rule
     * decides, and an empty list reports AND.
     */
    public int getGroupType(){
        return options.size() > 0 ? options.get(0).getGroupType() : GROUP_BY_AND;
    }

    /**
     * Applies the mode to the rules present now, so a rule added afterwards keeps its own default
     * of AND.
     */
    public void setGroupType(int type){
        options.forEach(o -> o.setGroupType(type));
    }

    /**
     * One rule: depends maps each slave state key to the set of master values that activate it.
     */
    public static class FieldDependOptionItem implements Serializable {
        @SerializedName("template_index")
        private int masterTemplateIndex;

        @SerializedName("only_edit")
        private boolean onlyWhenEdit = true;

        @SerializedName("group_type")
        private int groupType = GROUP_BY_AND;

        @SerializedName("type_class")
        private String typeCode;

        @SerializedName("depends")
        private List<DependItemValue> depends = new ArrayList<>();

        public FieldDependOptionItem() {
        }

        public FieldDependOptionItem(int masterTemplateIndex, String typeCode, boolean onlyWhenEdit) {
            this.masterTemplateIndex = masterTemplateIndex;
            this.typeCode = typeCode;
            this.onlyWhenEdit = onlyWhenEdit;
        }

        public int getMasterTemplateIndex() {
            return masterTemplateIndex;
        }

        public void setMasterTemplateIndex(int masterTemplateIndex) {
        }

        public String getTypeCode() {
            return typeCode;
        }

        public boolean isVisibleDependType(){
            return "com.ixvara.droidbase.depend.VisibleFieldDependType".equals(typeCode);
        }

        public void setTypeCode(Class<? extends IFieldDependType> typeCode) {
        }

        public List<DependItemValue> getDepends() {
            return depends;
        }

        /**
         * Returns the stored set itself rather than a copy, or an immutable empty set when the
         * slave key has no entry.
         */
        public Set<String> getMasterValuesBySlave(String slaveKey){
            DependItemValue depend = findDependItemValue(slaveKey);
            return depend != null ? depend.values : Collections.emptySet();
        }

        private DependItemValue findDependItemValue(String slaveKey) {
            return depends.stream().filter(d -> d.key.equals(slaveKey)).findFirst().orElse(null);
        }

        /**
         * Adds or removes one master value for a slave key, creating the entry on first enable.
         * Disabling never removes the entry itself, so an entry can remain with an empty value
         * set, which then matches no master values.
         */
        public void set(String slaveKey, String masterKey, boolean enable) {
            DependItemValue depend = findDependItemValue(slaveKey);

            if (enable) {
                if (depend == null) {
                    depend = new DependItemValue(slaveKey);
                    depends.add(depend);
                }

                depend.values.add(masterKey);
            } else {
                if (depend != null) {
                    depend.values.remove(masterKey);
                }
            }
        }

        public boolean isOnlyWhenEdit() {
            return onlyWhenEdit;
        }

        public void setOnlyWhenEdit(boolean onlyWhenEdit) {
            this.onlyWhenEdit = onlyWhenEdit;
        }

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        /**
         * Example: depends {visible: {"2","5"}} with masterValues {"5"} gives {"visible"};
         * masterValues {"3"} gives an empty set.
         */
        public Set<String> getActiveSlaveStates(Set<String> masterValues){
            return depends.stream()
                    .filter(d -> intersection(d.values, masterValues))
                    .map(d -> d.key)
                    .collect(Collectors.toSet());
        }

        /**
         * Works on a copy of s1, so neither argument is changed.
         */
        public <T> boolean intersection(Set<T> s1, Set<T> s2){
            Set<T> intersection = new HashSet<>(s1);
            intersection.retainAll(s2);
            return intersection.size() > 0;
        }
    }

    public static class DependItemValue implements Serializable {
        @SerializedName("key")
        private String key;

        @SerializedName("values")
        private Set<String> values = new HashSet<>();

        public DependItemValue() {
        }

        public DependItemValue(String key) {
            this.key = key;
        }
    }

    /**
     * Always returns a new object; when the template has dependencies, its stored JSON is parsed
     * as an array of rules and appended to the empty list.
     */
    public static FieldDependOptions fromTemplate(FieldTemplate template){
        FieldDependOptions depends = new FieldDependOptions();

        if (template.isHaveDepend()){
            depends.options.addAll(Arrays.asList(ModelUtils.gson.fromJson(template.getDependJson(), FieldDependOptionItem[].class)));
        }

        return depends;
    }

    /**
     * An empty rule list writes null instead of an empty JSON array, so a template without rules
     * stores no depend JSON.
     */
    public void save(FieldTemplate template){
        template.setDependJson(options.size() > 0 ? ModelUtils.gson.toJson(options) : null);
    }

    /**
     * True when at least one rule names the given master index.
     */
    public boolean hasDependFromMaster(int masterIndex){
        return options.stream().filter(o -> o.masterTemplateIndex == masterIndex).findFirst().isPresent();
    }

    /**
     * A single state set is returned as is, not copied. Example with AND: {a,b} and {b,c} give
     * {b}; with OR they give {a,b,c}.
     */
    public Set<String> groupSlaveStates(List<Set<String>> states){
        if (states.size() == 0)
            return Collections.emptySet();
        else if (states.size() == 1)
            return states.get(0);

        Set<String> result = new HashSet<>();
        int groupType = getGroupType();

        if (groupType == GROUP_BY_OR) {
            for (Set<String> s : states)
                result.addAll(s);
        } else {
            result.addAll(states.get(0));

            for (int i = 1; i < states.size(); ++i)
                result.retainAll(states.get(i));
        }

        return result;
    }
}
