/*
 * Carries only a library UUID, set once in the constructor and read through its getter.
 */
package com.ixvara.mementofx.events;

public class PushEntriesCompleteEvent {

    private String libUUID;

    public PushEntriesCompleteEvent(String libUUID) {
        this.libUUID = libUUID;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
