/*
 * Carries only a library UUID, set once and read through its getter.
 */
package com.ixvara.mementofx.events;

public class ChangeReportsEvent {
    private String libUUID;

    public ChangeReportsEvent(String libUUID) {
        this.libUUID = libUUID;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
