/*
 * A comment on an entry as Gson maps it, in which a message equal to the DELETED marker stands for
 * a removed comment.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EntryCommentModel3 implements Serializable {

    /**
     * Stored in place of the message text; isDeleted tests for an exact, case-sensitive match.
     */
    public static final String DELETED = "%deleted%";

    @SerializedName("id")
    public long id;
    @SerializedName("entry")
    public String entryId;
    @SerializedName("ct")
    public long createTime;
    @SerializedName("et")
    public long editTime;
    @SerializedName("a")
    public String author;
    @SerializedName("m")
    public String message;

    public boolean isDeleted(){
        return DELETED.equals(message);
    }
}
