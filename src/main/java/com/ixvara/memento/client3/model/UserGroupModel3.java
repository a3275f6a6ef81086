package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A named group of the account's users; rights can be given to a whole group.
 */
public class UserGroupModel3 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no constructor or setter, so id and title keep 0 and null unless the JSON supplies
     * them.
     */
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
