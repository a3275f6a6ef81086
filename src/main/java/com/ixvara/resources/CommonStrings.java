package com.ixvara.resources;

/**
 * Single shared access point to the localized strings. The provider is set (and replaced on a
 * language change) through init.
 */
public enum CommonStrings {
    /**
     * The only constant, so the enum acts as a single shared instance.
     */
    GET;

    private IStringResourceProvider provider;

    public void init(IStringResourceProvider provider) {
        this.provider = provider;
    }

    public static String getString(String name) {
        // Before init the provider is null and every lookup throws NullPointerException.
        return GET.provider.getString(name);
    }

    public static String getPlural(String key, int number) {
        return GET.provider.getPlural(key, number);
    }
}
