/*
 * Library settings kept mostly as raw strings, such as entry pages, triggers, move rules and
 * script permissions, alongside a unique-names flag and custom icon.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryOptions3 implements Serializable {

    @SerializedName("pages")
    public String mEntryPages;
    @SerializedName("unique_names")
    public boolean mUniqueNames;
    @SerializedName("custom_icon")
    public String mCustomIcon;
    @SerializedName("triggers")
    public String mTriggers;
    @SerializedName("scripts_permissions")
    public String mScriptsPermissions;
    @SerializedName("move_rules")
    public String mMoveRules;

    public LibraryOptions3() {}

    /**
     * uniqueNames is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public LibraryOptions3(String entryPages, Boolean uniqueNames, String triggerJson, String moveRules) {
        mEntryPages = entryPages;
        mUniqueNames = uniqueNames;
        mTriggers = triggerJson;
        mMoveRules = moveRules;
    }

    /**
     * Copies pages, the unique-names flag, triggers, move rules and custom icon;
     * mScriptsPermissions is left null in the copy.
     */
    public LibraryOptions3(LibraryOptions3 src) {
        this(src.mEntryPages, src.mUniqueNames, src.mTriggers, src.mMoveRules);
        mCustomIcon = src.mCustomIcon;
    }

    /**
     * Returns this so it can be chained after a constructor.
     */
    public LibraryOptions3 setScriptsPermissions(String mScriptsPermissions) {
        this.mScriptsPermissions = mScriptsPermissions;
        return this;
    }
}
