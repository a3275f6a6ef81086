/*
 * Describes one library as listed for the user: its model, owner, size counts, the caller's rights
 * and display flags. groupByOwner sorts a list of these into per-owner buckets.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LibraryDescriptor3 implements Serializable {

    private static final long serialVersionUID = -3426405963928219739L;

    @SerializedName("model")
    public LibraryModel3 mModel;
    @SerializedName("owner")
    public String mOwner;
    @SerializedName("create_time")
    public long mCreateTime;
    @SerializedName("update_time")
    public long mUpdateTime;
    @SerializedName("entries")
    public long mEntries;
    @SerializedName("size")
    public long mSize;
    @SerializedName("files_count")
    public int mFilesCount;
    public boolean mHaveLocal;
    public boolean mHaveProfile;
    @SerializedName("right")
    public LibraryRightModel3 mRight;
    @SerializedName("custom_icon")
    public String mCustomIcon;
    @SerializedName("encrypted")
    public boolean mEncrypted;
    @SerializedName("frozen")
    public boolean mFrozen;
    @SerializedName("group")
    public Long groupId;

    /**
     * Builds a TreeMap, so owners come out in natural String order while each owner's list keeps
     * input order; e.g. owners bob, alice, bob give {alice: [second], bob: [first, third]}. Every
     * descriptor needs a non-null owner, because a TreeMap with natural ordering rejects null
     * keys.
     */
    public static Map<String, List<LibraryDescriptor3>> groupByOwner(List<LibraryDescriptor3> descriptors) {
        Map<String, List<LibraryDescriptor3>> map = new TreeMap<>();
        for (LibraryDescriptor3 d : descriptors) {
            List<LibraryDescriptor3> libs = map.get(d.mOwner);
            if (libs == null) {
                libs = new ArrayList<>();
                map.put(d.mOwner, libs);
            }
            libs.add(d);
        }
        return map;
    }


}
