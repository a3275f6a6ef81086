package com.ixvara.mementofx.workplace;

/**
 * Marks a node as deleted when pushed: same key as the node, with the value "ghost" that the pull
 * side reads as a deletion. It is only ever pushed, never pulled or stored.
 */
public class WorkplaceLibraryDeletedNode extends WorkplaceLibraryNodeBase {
    private static final String GHOST_VALUE = "ghost";

    private final WorkplaceLibraryNodeBase node;

    /**
     * The wrapped node must be able to give its key when this node is pushed.
     */
    public WorkplaceLibraryDeletedNode(WorkplaceLibraryNodeBase node) {
        this.node = node;
    }

    @Override
    public String getWorkplaceNodeKey() {
        // The wrapped node's key, so the deletion lands on the same entry as the node.
        return node.getWorkplaceNodeKey();
    }

    @Override
    public String getWorkplaceNodeValue() {
        return GHOST_VALUE;
    }

    @Override
    public void parse(String value, String key, String libUUID, boolean shared) {
        // Push-only: parse, save and delete all throw, and WorkplaceHelper cannot make this class
        // from a key.
        throw new UnsupportedOperationException("A deleted node is only pushed");
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("A deleted node is only pushed");
    }

    @Override
    public void delete(String key) {
        throw new UnsupportedOperationException("A deleted node is only pushed");
    }
}
