/*
 * Keeps an ordered list of the uuids of the fields chosen for grouping, with optional option
 * strings for each field held in a map keyed by the same uuid. The copy constructor copies both
 * collections, so the copy can change on its own.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupOptions implements Serializable {

    private List<String> fields;
    private Map<String, String> fieldsGroupOptions = new HashMap<>();

    public GroupOptions(){
        fields = new ArrayList<>();
    }

    public GroupOptions(GroupOptions that){
        fields = new ArrayList<>();
        fields.addAll(that.fields);
        if (that.fieldsGroupOptions != null) {
            fieldsGroupOptions = new HashMap<>(that.fieldsGroupOptions);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * The uuid is appended even if it is already present. A later non-null options string for the
     * same field replaces the earlier one, while null leaves any earlier one in place.
     */
    public void addField(FieldTemplate field, String groupOptions) {
        fields.add(field.getUuid());
        if (groupOptions != null) {
            if (fieldsGroupOptions == null){
                fieldsGroupOptions = new HashMap<>();
            }
            fieldsGroupOptions.put(field.getUuid(), groupOptions);
        }
    }

    public boolean isExists(FieldTemplate field) {
        return fields.contains(field.getUuid());
    }

    public String getFieldsGroupOptions(FieldTemplate field) {
        return fieldsGroupOptions != null ? fieldsGroupOptions.get(field.getUuid()) : null;
    }
}
