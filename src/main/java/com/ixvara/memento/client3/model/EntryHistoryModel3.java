/*
 * One recorded revision of an entry, holding the field values at a point in time, and ordered by
 * that time so a list of revisions can be sorted oldest first.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntryHistoryModel3 implements Serializable, Comparable<EntryHistoryModel3> {

    @SerializedName("id")
    public long id;
    @SerializedName("f")
    public List<FieldValueModel3> fields = new ArrayList<>();
    @SerializedName("t")
    public long time;
    @SerializedName("e")
    public String entryId;
    @SerializedName("a")
    public String author;

    @Override
    public int compareTo(EntryHistoryModel3 entryHistoryModel3) {
        // Compares with < and == rather than subtracting, so two long times far apart cannot
        // overflow an int result; equal times give 0.
        return this.time < entryHistoryModel3.time ? -1 : (this.time == entryHistoryModel3.time ? 0 : 1);
    }
}
