/*
 * The basic identity of a library (title, icon, UUID, color, alias, short name) as Gson maps it.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryModel3 implements Serializable {

    private static final long serialVersionUID = 6022796872474439870L;

    @SerializedName("title")
    public String mTitle;
    @SerializedName("icon")
    public String mIcon;
    @SerializedName("uuid")
    public String mUUID;
    @SerializedName("color")
    public Integer mColor;
    @SerializedName("alias")
    public String mAlias;
    @SerializedName("shorter")
    public String mShorter;

    public LibraryModel3() {}

    /**
     * Sets title and icon only; UUID, color, alias and short name stay null.
     */
    public LibraryModel3(String title, String icon) {
        mTitle = title;
        mIcon = icon;
    }

}
