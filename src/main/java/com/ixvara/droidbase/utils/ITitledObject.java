package com.ixvara.droidbase.utils;

/**
 * An object shown to the user by its title.
 */
public interface ITitledObject {
    /**
     * The enums here look the text up on every call rather than keeping it.
     */
    String getTitle();
}
