/*
 * Carries a library UUID, a LibraryRightModel3 and a comments timestamp in epoch-style long form.
 * The constructor's commentsTime argument is stored and returned by getLastServerCommentsTime.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.LibraryRightModel3;

public class PullEntriesEvent {
    private String                   libUUID;
    private LibraryRightModel3       right;
    private long                     lastServerCommentsTime;

    public PullEntriesEvent(String libUUID, LibraryRightModel3 right, long commentsTime) {
        this.libUUID = libUUID;
        this.right = right;
        this.lastServerCommentsTime = commentsTime;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public LibraryRightModel3 getRight() {
        return right;
    }

    public long getLastServerCommentsTime() {
        return lastServerCommentsTime;
    }
}
