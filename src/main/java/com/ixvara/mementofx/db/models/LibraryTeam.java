/*
 * Fixed snapshot of a library's user ids with a version number; the constructor copies the given
 * set into an ImmutableSet, so later changes to that set do not show here.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

public class LibraryTeam implements Serializable {

    private ImmutableSet<String> users;
    private long version;

    public LibraryTeam(Set<String> users, long version){
        this.users = new ImmutableSet.Builder<String>().addAll(users).build();
        this.version = version;
    }

    public ImmutableSet<String> getUsers() {
        return users;
    }

    public long getVersion() {
        return version;
    }
}
