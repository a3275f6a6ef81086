package com.ixvara.mementofx.workplace;

import java.util.Map;

/**
 * Node classes by the type part of a workplace node key.
 */
public class WorkplaceHelper {

    /**
     * Immutable; a new node type needs an entry here under its NODE_TYPE.
     */
    public static final Map<String, Class<? extends WorkplaceLibraryNodeBase>> nodes =
            Map.of(WorkplaceWidget.NODE_TYPE, WorkplaceWidget.class);
}
