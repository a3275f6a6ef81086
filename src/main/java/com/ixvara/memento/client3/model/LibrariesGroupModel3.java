/*
 * A plain group of libraries with id, title and owner, whose setters return this so values can be
 * chained.
 */
package com.ixvara.memento.client3.model;

public class LibrariesGroupModel3 {
    private long id;
    private String title;
    private String owner;

    public long getId() {
        return id;
    }

    public LibrariesGroupModel3 setId(long id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LibrariesGroupModel3 setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public LibrariesGroupModel3 setOwner(String owner) {
        this.owner = owner;
        return this;
    }
}
