/*
 * An entry as sent over the wire: its UUID, status, timestamps, author and a list of numbered
 * field values. Fields are looked up by number, and removeNotChangedFields cuts the list down to
 * values that differ from an older copy of the same entry, so only changes remain. addOrder stores
 * the entry's sort position as one more field under a reserved negative number.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntryModel3 implements Serializable {

    /**
     * Status codes; mStatus is an Integer so an absent value stays null rather than reading as
     * STATUS_NORMAL.
     */
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_TRASH = 1;
    public static final int STATUS_NORMAL = 0;

    private static final long serialVersionUID = -1856910430120594211L;

    @SerializedName("uuid")
    public String mUUID;
    @SerializedName("fields")
    public List<FieldValueModel3> mFieldValues = new ArrayList<>();
    @SerializedName("status")
    public Integer mStatus;
    @SerializedName("ct")
    public long mCreateTime;
    @SerializedName("et")
    public long mEditTime;
    @SerializedName("a")
    public String mAuthor;

    public EntryModel3(String UUID, long createTime, long editTime) {
        mUUID = UUID;
        mCreateTime = createTime;
        mEditTime = editTime;
    }

    /**
     * The fourth argument becomes the status.
     */
    public EntryModel3(String UUID, long createTime, long editTime, int status) {
        mUUID = UUID;
        mStatus = status;
        mCreateTime = createTime;
        mEditTime = editTime;
    }

    /**
     * Copies UUID, times, status and author only; the new entry starts with an empty field list.
     */
    public EntryModel3(EntryModel3 model){
        this(model.getUUID(), model.mCreateTime, model.mEditTime);
        mStatus = model.mStatus;
        mAuthor = model.mAuthor;
    }

    public EntryModel3() {}

    /**
     * Linear scan that returns the first field with that number, or null when none matches.
     */
    public FieldValueModel3 getFieldByNumber(int number){
        for( FieldValueModel3 f : mFieldValues ){
            if( f.mNumber == number ){
                return f;
            }
        }
        return null;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setStatus(Integer status){
        mStatus = status;
    }

    public int getStatus() {
        // Reports -1 when no status was set, which matches none of the STATUS_ constants.
        return mStatus != null ? mStatus : -1;
    }

    /**
     * Goes through this entry's fields and drops each one whose number also appears in oldVersion
     * with equal content, so e.g. fields {1:"a", 2:"b"} against old {1:"a", 2:"c"} leave only
     * field 2.
     */
    public void removeNotChangedFields(EntryModel3 oldVersion) {
        Iterator<FieldValueModel3> it = mFieldValues.iterator();
        while (it.hasNext()) {
            FieldValueModel3 field = it.next();
            FieldValueModel3 oldField = oldVersion.getFieldByNumber(field.mNumber);
            if( oldField != null && field.isTotalEqual(oldField) ){
                // Removing through the iterator keeps the loop from failing with a
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * Appends a new order field each call rather than replacing an earlier one; order must be
     * non-null, and its text comes from Double.toString, so 1.5 is stored as "1.5".
     */
    public EntryModel3 addOrder(Double order) {
        mFieldValues.add(new FieldValueModel3(FieldValueModel3.FIELD_NUMBER_FOR_ENTRY_ORDER, order.toString()));
        return this;
    }
}
