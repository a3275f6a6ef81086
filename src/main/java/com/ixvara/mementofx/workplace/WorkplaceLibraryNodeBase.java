package com.ixvara.mementofx.workplace;

import com.ixvara.mementofx.db.Database;

/**
 * One node of a library's workplace: a piece of the user's setup, such as a widget, that is synced
 * through the cloud as a key and a text value. Keys look like "type.id"; the type picks the node
 * class in WorkplaceHelper.
 */
public abstract class WorkplaceLibraryNodeBase {

    public abstract String getWorkplaceNodeKey();

    /**
     * The text pushed under the node key.
     */
    public abstract String getWorkplaceNodeValue();

    /**
     * Fills the node from a pulled value; key is the id part of the node key, or null without one.
     * Shared nodes come from the library's shared workplace rather than the user's own.
     */
    public abstract void parse(String value, String key, String libUUID, boolean shared);

    /**
     * Stores the parsed node locally.
     */
    public abstract void save();

    /**
     * Removes the local copy of the node with the id key, after it was deleted on the server.
     */
    public abstract void delete(String key);

    /**
     * Queues the node to be pushed with the library's workplace.
     */
    public void commit(String libUUID) {
        // Each call commits on its own, so committing many nodes in a loop commits once per node.
        Database.DB.putWorkplaceCloudCommit(libUUID, this);
        Database.DB.commit();
    }
}
