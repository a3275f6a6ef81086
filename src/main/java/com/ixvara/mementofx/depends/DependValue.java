package com.ixvara.mementofx.depends;

/**
 * One value offered when configuring dependencies: a master value or a slave state. The title is
 * shown to the user, the code is what the dependency options store and match.
 */
public class DependValue {
    private final String title;
    private final String code;

    public DependValue(String title, String code) {
        this.title = title;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Choice boxes and lists show toString, so the user sees the title while only the code is
     * stored.
     */
    @Override
    public String toString() {
        return title;
    }
}
