/*
 * Wraps a single LocalLibrary, set in the constructor and exposed only through getLibrary.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

public class RefreshLibraryEvent {
    private LocalLibrary library;

    public RefreshLibraryEvent(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
