/*
 * Records an entry with a from and a to position. Both are plain ints set once in the constructor,
 * and nothing here checks their range.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;

public class ChangeEntryOrderEvent {
    private Entry entry;
    private int   from;
    private int   to;

    public ChangeEntryOrderEvent(Entry entry, int from, int to) {
        this.entry = entry;
        this.from = from;
        this.to = to;
    }

    public Entry getEntry() {
        return entry;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
