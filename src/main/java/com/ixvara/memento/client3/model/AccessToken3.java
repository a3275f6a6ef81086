/*
 * Holds an access token's permission bit mask, its library scope and creation time, as Gson maps
 * them from JSON; the four ACCESS_ constants are distinct bits that the isAllow methods test one
 * by one against the mask.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class AccessToken3 {

    public static final int ACCESS_READ = 0x01;
    public static final int ACCESS_WRITE = 0x02;
    public static final int ACCESS_DELETE = 0x04;
    public static final int ACCESS_CREATE = 0x08;

    @SerializedName("id")
    String id;

    @SerializedName("access")
    int access;

    @SerializedName("libraries")
    Set<String> libraries = new HashSet<>();

    @SerializedName("creation_time")
    long creationTime;

    public String getId() {
        return id;
    }

    public int getAccess() {
        return access;
    }

    public Set<String> getLibraries() {
        return libraries;
    }

    /**
     * Returns this, so a call can be chained; the value replaces the whole mask, so pass a
     * combination such as ACCESS_READ | ACCESS_WRITE to keep several rights.
     */
    public AccessToken3 setAccess(int access) {
        this.access = access;
        return this;
    }

    public static AccessToken3 createDefault(){
        AccessToken3 result = new AccessToken3();
        // The constants are separate bits, so adding them equals OR-ing them: 1 + 2 + 4 + 8 = 15,
        // which sets all four rights.
        result.access = ACCESS_READ + ACCESS_WRITE + ACCESS_DELETE + ACCESS_CREATE;
        result.libraries.add("all");
        return result;
    }

    public boolean isAllowRead(){
        // Each check masks one bit, e.g. access 5 (binary 101) gives read and delete but not write
        // or create.
        return (access & ACCESS_READ) != 0;
    }

    public boolean isAllowWrite(){
        return (access & ACCESS_WRITE) != 0;
    }

    public boolean isAllowDelete(){
        return (access & ACCESS_DELETE) != 0;
    }

    public boolean isAllowCreate(){
        return (access & ACCESS_CREATE) != 0;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
