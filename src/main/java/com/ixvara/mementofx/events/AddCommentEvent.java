/*
 * Carries a newly added comment together with the id of its library. Both are set in the
 * constructor and there are no setters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

public class AddCommentEvent {
    private String libraryId;
    private EntryCommentModel3 comment;

    public AddCommentEvent(String libraryId, EntryCommentModel3 comment) {
        this.libraryId = libraryId;
        this.comment = comment;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public EntryCommentModel3 getComment() {
        return comment;
    }
}
