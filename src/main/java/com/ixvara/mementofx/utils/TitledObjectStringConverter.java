/*
 * Shows ITitledObject values by their title and shows null for a null object; fromString always
 * returns null, so the converter only works for display.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

import javafx.util.StringConverter;

public class TitledObjectStringConverter<T extends ITitledObject> extends StringConverter<T>{
    @Override
    public String toString(T object) {
        return object != null ? object.getTitle() : null;
    }

    @Override
    public T fromString(String string) {
        return null;
    }
}
