/*
 * Keeps, for each host object, the list of attribute fields built from a link field's attribute
 * templates, and serves those lists as a JavaFX Callback lookup. The first constructor reads the
 * templates through the field template's controller and fills the map from the field's stored
 * RelationAttributes by list index. The second constructor only takes templates and starts with an
 * empty map. createAttributes goes the other way: it writes each host's fields into a new
 * RelationAttributes keyed by index, so the list it gets must be in the same order as the one used
 * to fill the map.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Callback;

public class AttributeSource implements Callback<AttributeSource.IAttributesHostObject, List<EntryField>> {

    List<FieldTemplate> attrTemplates;

    Map<IAttributesHostObject, List<EntryField>> attributesMap = new HashMap<>();

    public AttributeSource(EntryField field, List<? extends IAttributesHostObject> entries, boolean editable) {
        // The template's controller must implement IAttributesHostField and the field's options
        // must be AttributesHostFieldJsonOptions, or these casts throw ClassCastException.
        attrTemplates = ((IAttributesHostField) field.getTemplate().getController()).getAttributeTemplates(
                        field.getTemplate(),
                        (IAttributesHostField.AttributesHostFieldJsonOptions) field.getController().getJsonOptions(field.getTemplate()));

        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) field.getController().getAttributes(field.getContent());

        // With no attribute templates nothing is added, so call returns an empty list for every
        // entry.
        if (attrTemplates.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                List<EntryField> attrFields = new ArrayList<EntryField>();
                if (attributes != null) {
                    for (FieldTemplate t : attrTemplates) {
                        // The fallback passed is a fresh default empty content when editable and
                        // null otherwise; any null result leaves that attribute out of the entry's
                        // list.
                        FieldContent attrContent = attributes.getAttributeContent(i, t, editable ? t.getController().createDefaultEmptyContent(t) : null);
                        if (attrContent != null) {
                            attrFields.add(new EntryField(t, attrContent));
                        }
                    }
                    // Keys are the entry objects, so two equal entries share one slot and the
                    // later index's list wins.
                    attributesMap.put(entries.get(i), attrFields);

                } else if (editable) {
                    addDefaultAttributes(entries.get(i));
                }
            }
        }
    }

    public AttributeSource(List<FieldTemplate> attrTemplates) {
        this.attrTemplates = attrTemplates;
    }

    /**
     * Position i in forEntries becomes index i in the result, and hosts without a map entry add
     * nothing for their index.
     */
    LinkToEntryFieldController.RelationAttributes createAttributes(List<? extends IAttributesHostObject> forEntries) {
        LinkToEntryFieldController.RelationAttributes attributes = new LinkToEntryFieldController.RelationAttributes();
        for (int i = 0; i < forEntries.size(); i++) {
            List<EntryField> attrFields = attributesMap.get(forEntries.get(i));
            if (attrFields != null) {
                for (EntryField f : attrFields) {
                    attributes.put(i, f.getTemplate().getUuid(), f.getContent());
                }
            }
        }
        return attributes;
    }

    void addDefaultAttributes(List<? extends IAttributesHostObject> entries) {
        for(IAttributesHostObject e : entries) {
            addDefaultAttributes(e);
        }
    }

    /**
     * Replaces any list already held for this entry with one default empty field per template, in
     * template order.
     */
    void addDefaultAttributes(IAttributesHostObject entry) {
        attributesMap.put(entry, attrTemplates.stream()
                .map(t -> new EntryField(t, t.getController().createDefaultEmptyContent(t)))
                .collect(Collectors.toList()));
    }

    @Override
    public List<EntryField> call(IAttributesHostObject entry) {
        // Hosts never added get an immutable empty list, so callers must not add to it.
        return attributesMap.containsKey(entry) ? attributesMap.get(entry) : Collections.emptyList();
    }

    public int countAttributes() {
        return attrTemplates.size();
    }

    boolean isHaveAttributes() {
        return attrTemplates.size() > 0;
    }

    /**
     * Marker type: any object can serve as a map key here by implementing it.
     */
    public interface IAttributesHostObject {
    }

}
