/*
 * Records link and unlink changes made to one relation field and later fires the target library's
 * triggers for them at a given moment. Changes are kept in an ordered map with one item per entry.
 * trigger or triggerOne runs the scripts, and isCanceled reports afterwards whether any
 * synchronous trigger refused.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelationTriggersHelper {
  /**
   * One pending change: the event to fire, the entry it concerns, and, for unlinks, the attributes
   * captured when the link was removed.
   */
  private static class RelationHistoryItem implements Serializable {
    public TriggerEvents event;
    public Entry entry;
    private List<EntryField> attributes;

    public RelationHistoryItem(TriggerEvents event, Entry entry, List<EntryField> attributes) {
      this.event = event;
      this.entry = entry;
      this.attributes = attributes;
    }
  }

  private boolean canceled = false;
  private FieldTemplate template;
  private LocalLibrary targetLibrary;
  /**
   * Insertion order is kept, so triggers fire in the order the changes were recorded. A second
   * record for the same entry replaces its value but keeps its place.
   */
  private LinkedHashMap<Entry, RelationHistoryItem> relationHistoryItems = new LinkedHashMap<>();

  public RelationTriggersHelper(FieldTemplate template) {
    this.template = template;
    // This is null when the slave library is not in the database, and then trigger() does nothing.
    this.targetLibrary = getTargetLibrary(template);
  }

  public void add(Collection<? extends Entry> added) {
    for (Entry entry : added) {
      // Links carry no attribute snapshot, so their scripts use the source passed to trigger(), if
      // any.
      relationHistoryItems.put(entry, new RelationHistoryItem(TriggerEvents.LINK_ENTRY, entry, null));
    }
  }

  public void deleted(Collection<? extends Entry> deleted, AttributeSource attributeSource) {
    for (Entry entry : deleted) {
      // Unlinking an entry that is already recorded just drops the record. For example, add(A)
      // then deleted(A) fires nothing for A, while deleted(B) alone queues UNLINK_ENTRY with B's
      // attributes read at that moment.
      if (relationHistoryItems.containsKey(entry)) {
        relationHistoryItems.remove(entry);
      } else {
        RelationHistoryItem historyItem = new RelationHistoryItem(TriggerEvents.UNLINK_ENTRY, entry, attributeSource.call(entry));
        relationHistoryItems.put(entry, historyItem);
      }
    }
  }

  public void trigger(Entry masterItem, TriggerMoments moment, AttributeSource attributeSource) {
    // The flag is reset on each call. The map is not cleared, so calling again for another moment
    // fires the same items.
    canceled = false;
    if (targetLibrary == null) {
      return;
    }
    for (Map.Entry<Entry, RelationHistoryItem> e : relationHistoryItems.entrySet()) {
      RelationHistoryItem historyItem = e.getValue();

      // Entries whose event has no trigger for this moment are skipped without building a scope.
      if (TriggersManager.INSTANCE.isNotHaveTriggerFor(targetLibrary, historyItem.event, moment)) {
        continue;
      }

      RelationTriggerScriptScope scriptScope = new RelationTriggerScriptScope(targetLibrary, masterItem, template);
      scriptScope.setEntry(historyItem.entry);
      // A stored snapshot (from an unlink) comes first; otherwise the given source is used. With
      // neither, attr in the script throws.
      if (e.getValue().attributes != null) {
        scriptScope.setAttributesScriptSource(new RelationAttributesScriptSource(entry -> e.getValue().attributes, null));
      } else if (attributeSource != null) {
        scriptScope.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
      }

      trigger(moment, historyItem.event, scriptScope);
    }
  }

  private LocalLibrary getTargetLibrary(FieldTemplate template) {
    return Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(template));
  }

  private void trigger(TriggerMoments moment, TriggerEvents event, RelationTriggerScriptScope scriptScope) {
    // AFTER_SAVE runs asynchronously and cannot cancel. Any other moment runs synchronously, and a
    // false result marks the batch as canceled while the loop goes on.
    if (moment == TriggerMoments.AFTER_SAVE) {
      TriggersManager.INSTANCE.eventAsync(event, moment, scriptScope);
    } else {
      if (!TriggersManager.INSTANCE.event(event, moment, scriptScope)) {
        canceled = true;
      }
    }
  }

  /**
   * Fires one event for a single slave entry in the target library. The template argument is
   * passed to the scope, while the target library still comes from the constructor's template.
   */
  public void triggerOne(Entry slaveItem, Entry masterItem, FieldTemplate template, TriggerEvents event, TriggerMoments moment) {
    canceled = false;
    if (TriggersManager.INSTANCE.isNotHaveTriggerFor(targetLibrary, event, moment)) {
      return;
    }
    RelationTriggerScriptScope scriptScope = new RelationTriggerScriptScope(targetLibrary, masterItem, template);
    scriptScope.setEntry(slaveItem);
    trigger(moment, event, scriptScope);
  }

  public boolean isCanceled() {
    return canceled;
  }
}
