package com.ixvara.droidbase.utils;

import java.util.UUID;

public class MyUUIDGenerator {
    /**
     * A new random id for a model object (library, entry, field, filter...).
     */
    public static String generate() {
        // A random version 4 UUID in the 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }
}
