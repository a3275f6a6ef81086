package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's public profile. The setters return this so calls can be chained.
 */
public class UserProfileModel3 implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("username")
    private String username;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    /**
     * An image URL, or null when the user has no avatar.
     */
    @SerializedName("avatar")
    private String avatar;

    public String getUsername() {
        return username;
    }

    public UserProfileModel3 setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserProfileModel3 setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserProfileModel3 setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public UserProfileModel3 setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    /**
     * The full name when there is one, otherwise the username.
     */
    public String getDisplayName() {
        // An empty name also falls back. If username is null too, the result is null.
        return name != null && !name.isEmpty() ? name : username;
    }

    /**
     * The full name followed by the username in brackets, e.g. "Ann Lee (ann)", or the username
     * alone when there is no full name.
     */
    public String getDisplayNameFull() {
        // Concatenation prints a null username as "null", e.g. "Ann Lee (null)".
        return name != null && !name.isEmpty() ? name + " (" + username + ")" : username;
    }
}
