/*
 * Stores a named, ordered preset of field values for entries. content is a JSON map from field
 * template uuid to FieldContent, written by createContentJson and read back by getContentMap. fill
 * copies those values into matching fields of an entry, and presets sort by ascending order.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PrefillEntry implements Serializable, Comparable<PrefillEntry> {
    private String uuid;
    private String name;
    private int order;
    private String content;

    /**
     * Ascending by order: a preset with order 1 sorts before one with order 3.
     */
    public int compareTo(@NotNull PrefillEntry o) {
        return this.order - o.order;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Only non-empty fields are kept, keyed by their template uuid and serialized with the shared
     * Gson.
     */
    public static String createContentJson(Collection<EntryField> fields) {
        Map<String, FieldContent> contentMap = new HashMap<>();
        fields.stream().filter(f -> !f.isEmptyValue())
                .forEach(f -> contentMap.put(f.getTemplate().getUuid(), f.getContent()));

        return ModelUtils.gson.toJson(contentMap);
    }

    public Map<String, FieldContent> getContentMap() {
        // Null or empty content gives an empty map.
        if(StringUtils.isEmpty(content)) {
            return Collections.emptyMap();
        }
        // The TypeToken keeps the generic map type, so Gson builds FieldContent values rather than
        // plain maps.
        Type type = new TypeToken<Map<String, FieldContent>>(){}.getType();
        return ModelUtils.gson.fromJson(content, type);
    }

    /**
     * Keys with no matching field in the entry are skipped. Fields not named in the preset keep
     * their current content.
     */
    public void fill(Entry entry) {
        getContentMap().forEach((key, value) -> {
            EntryField defaultField = entry.getField(key);
            if (defaultField != null) {
                defaultField.replaceContent(value);
            }
        });
    }
}
