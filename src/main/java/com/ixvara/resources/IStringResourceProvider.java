package com.ixvara.resources;

/**
 * Source of the localized strings behind CommonStrings.
 */
public interface IStringResourceProvider {
    /**
     * The text stored under the name; TextUtils.plural builds its ".one" and ".other" names on top
     * of this lookup.
     */
    String getString(String name);

    /**
     * Returns the text for the given count, the count included (for example "5 entries").
     */
    String getPlural(String key, int number);
}
