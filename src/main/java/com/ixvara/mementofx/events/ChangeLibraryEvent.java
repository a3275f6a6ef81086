/*
 * Reports a library together with whether the change was local. newLibrary stays false unless
 * setNewLibrary is called, and that setter returns this so it can be chained onto the constructor.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

public class ChangeLibraryEvent {
    private LocalLibrary library;
    private boolean      locally;
    private boolean      newLibrary;

    public ChangeLibraryEvent(LocalLibrary library, boolean locally) {
        this.library = library;
        this.locally = locally;
    }

    public boolean isNewLibrary() {
        return newLibrary;
    }

    public ChangeLibraryEvent setNewLibrary(boolean newLibrary) {
        this.newLibrary = newLibrary;
        return this;
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    public boolean isLocally() {
        return locally;
    }
}
