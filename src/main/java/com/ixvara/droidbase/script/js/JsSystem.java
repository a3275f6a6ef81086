package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible facts about where the script runs: the operating system and the signed-in user.
 */
public class JsSystem extends ScriptableObject {
    private String os;
    private String username;

    public void init(String os, String username) {
        // Set by the program before scripts read os and username; both read null until then.
        this.os = os;
        this.username = username;
    }

    @JSGetter
    public String os() {
        return os;
    }

    @JSGetter
    public String username() {
        return username;
    }

    @Override
    public String getClassName() {
        return "JsSystem";
    }
}
