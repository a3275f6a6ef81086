package com.ixvara.mementofx.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set kept as the keys of a map (such as a store map), so that changes to the set go straight
 * to the map.
 */
public class SetMapWrapper<T> extends AbstractSet<T> {
    /**
     * Membership is presence of the key; this set only ever stores TRUE as the value.
     */
    private final Map<T, Boolean> map;

    public SetMapWrapper(Map<T, Boolean> map) {
        this.map = map;
    }

    @Override
    public boolean add(T t) {
        // put returns the previous value, so add reports true only when the key was new.
        return map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // The key set's iterator, so removing through it removes the map entry too.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
