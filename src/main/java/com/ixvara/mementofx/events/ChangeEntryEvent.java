/*
 * Reports that an entry was created or changed. Optional flags are set through chained setters:
 * whether only the list needs refreshing, and which field template changed. applyToListView merges
 * the changed entry into a list's items.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.control.ListView;

public class ChangeEntryEvent {
    private Entry           entry;
    private boolean         newEntry;
    private boolean         onlyRefreshList;
    private FieldTemplate   changeField;

    public ChangeEntryEvent(Entry entry, boolean newEntry) {
        this.entry = entry;
        this.newEntry = newEntry;
    }

    /**
     * Returns this so it can be chained onto the constructor. Flags that are never set stay false,
     * and changeField stays null.
     */
    public ChangeEntryEvent setOnlyRefreshList(boolean onlyRefreshList) {
        this.onlyRefreshList = onlyRefreshList;
        return this;
    }

    public ChangeEntryEvent setChangeField(FieldTemplate changeField) {
        this.changeField = changeField;
        return this;
    }

    public boolean isOnlyRefreshList() {
        return onlyRefreshList;
    }

    public Entry getEntry() {
        return entry;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    public FieldTemplate getChangeField() {
        return changeField;
    }

    /**
     * Matches items by UUID, copies the event's entry into the existing item and sets that item
     * back at the same index, so the list sees a replace change and redraws the cell. Every
     * matching item is updated, and an entry that is not in the list is not added.
     */
    public void applyToListView(ListView<Entry> list) {
        for(int i=0; i<list.getItems().size(); i++) {
            Entry listEntry = list.getItems().get(i);
            if (listEntry.getUUID().equals(getEntry().getUUID())) {
                listEntry.copyFromModel(getEntry());
                list.getItems().set(i, listEntry);
            }
        }
    }
}
