package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One saved state of an entry, built from a history record: the whole entry as it was then and the
 * fields that record changed. Its entry keeps the identity of the current entry, so persisting it
 * reverts the entry to this state.
 */
public class EntryRevision {
    private final EntryHistoryModel3 history;
    /**
     * Keyed by template UUID. Insertion order keeps the order in which the record lists its
     * fields.
     */
    private final Map<String, EntryField> changedFields = new LinkedHashMap<>();
    private Entry entry;
    private boolean current;
    private boolean origin;

    private EntryRevision(EntryHistoryModel3 history) {
        this.history = history;
    }

    /**
     * Builds the revisions of the entry from its history records, newest first. The records are
     * applied from the oldest on, each over the state before it; the oldest is applied over the
     * current values, and it is the origin. The newest is the current revision. Values of fields
     * that no longer exist are skipped.
     */
    public static List<EntryRevision> create(Entry currentEntry, List<EntryHistoryModel3> history) {
        Collection<FieldTemplate> templates = currentEntry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList());
        // Field numbers must be unique in the entry, or toMap throws IllegalStateException.
        Map<Integer, FieldTemplate> templatesByNumber = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, Function.identity()));

        List<EntryHistoryModel3> records = new ArrayList<>(history);
        // Sorts a copy, so the caller's list keeps its order. The records' natural order is the
        // order they are applied in, oldest first.
        records.sort(Comparator.naturalOrder());

        // A copy, so revisions never share field objects with the entry on screen.
        Entry base = Entry.create(currentEntry.createModel(), templates, currentEntry.getLibUUID());
        List<EntryRevision> revisions = new ArrayList<>(records.size());
        for (EntryHistoryModel3 record : records) {
            EntryRevision revision = new EntryRevision(record);
            // Only the first record applied is the origin.
            revision.origin = revisions.isEmpty();
            for (FieldValueModel3 value : record.fields) {
                FieldTemplate template = templatesByNumber.get(value.mNumber);
                if (template == null) continue;
                EntryField field = EntryField.create(template, value);
                EntryField before = base.getField(template.getUuid());
                // Compared as JSON, so a record that repeats the earlier value is not counted as a
                // change. A field missing from the earlier state always counts.
                if (before == null || !Objects.equals(ModelUtils.gson.toJson(before.getContent()), ModelUtils.gson.toJson(field.getContent()))) {
                    revision.changedFields.put(template.getUuid(), field);
                }
            }
            // createByRevision reads the state before this record from getEntry.
            revision.entry = base;
            revision.entry = Entry.createByRevision(revision, currentEntry.getLibUUID(), currentEntry);
            // The state after this record becomes the base for the next record.
            base = revision.entry;
            revisions.add(revision);
        }
        if (!revisions.isEmpty()) {
            // The last record applied is the newest. Without records the list stays empty and no
            // revision is current.
            revisions.get(revisions.size() - 1).current = true;
        }
        // Turned to newest first for the caller.
        Collections.reverse(revisions);
        return revisions;
    }

    public Entry getEntry() {
        return entry;
    }

    /**
     * The value this revision set for the field, or null when it did not change the field.
     */
    public EntryField findField(String templateUUID) {
        // Also null for a template this revision never saw.
        return changedFields.get(templateUUID);
    }

    public Collection<EntryField> getChangedFields() {
        return changedFields.values();
    }

    public long getTime() {
        return history.time;
    }

    public String getAuthor() {
        return history.author;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isOrigin() {
        return origin;
    }
}
