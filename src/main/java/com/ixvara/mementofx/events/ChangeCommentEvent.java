/*
 * Carries a changed comment with its library id and can apply that change to a list of comments.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

import java.util.List;
import java.util.stream.IntStream;

public class ChangeCommentEvent {
    private String libraryId;
    private EntryCommentModel3 comment;

    public ChangeCommentEvent(String libraryId, EntryCommentModel3 comment) {
        this.libraryId = libraryId;
        this.comment = comment;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public EntryCommentModel3 getComment() {
        return comment;
    }

    /**
     * Finds the first comment with the same id. A deleted comment is removed, and any other
     * replaces the old one in place. With no match the list is left as it is. The list must be
     * mutable, and remove gets the int index, not the object.
     */
    public void update(List<EntryCommentModel3> comments) {
        IntStream.range(0, comments.size())
            .filter(i -> comments.get(i).id == comment.id)
            .findFirst()
            .ifPresent(i -> {
                if (comment.isDeleted()) {
                    comments.remove(i);
                } else {
                    comments.set(i, comment);
                }
            });
    }
}
