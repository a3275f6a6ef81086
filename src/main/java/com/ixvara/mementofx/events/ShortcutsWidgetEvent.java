/*
 * Pairs one item of the shortcuts widget with a library UUID. Both are set in the constructor and
 * only read back, so the event has no behavior of its own.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;

public class ShortcutsWidgetEvent {
    private ShortcutsWidgetBuilder.ShortcutsWidgetItem item;
    private String libraryUUID;

    public ShortcutsWidgetEvent(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libraryUUID) {
        this.item = item;
        this.libraryUUID = libraryUUID;
    }

    public ShortcutsWidgetBuilder.ShortcutsWidgetItem getItem() {
        return item;
    }

    public String getLibraryUUID() {
        return libraryUUID;
    }
}
