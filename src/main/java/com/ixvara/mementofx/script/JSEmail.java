package com.ixvara.mementofx.script;

import com.ixvara.mementofx.utils.URIUtils;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Script-visible email, returned by email(). The desktop has no mail account of its own, so a
 * message is handed to the system's mail program as a mailto: link for the user to send.
 */
public class JSEmail extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JSEmail";
    }

    @JSFunction
    public void send(String to, String subject, String text) {
        // The recipient goes in without encoding, so it must already be valid in a mailto: link;
        // only the subject and body are encoded.
        URIUtils.openURI("mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(text));
    }

    /**
     * Query encoding with spaces as %20, which mail programs read in mailto: links.
     */
    private static String encode(String s) {
        // E.g. "Hi there" becomes "Hi%20there".
        return URIUtils.encodeURLSafe(s).replace("+", "%20");
    }
}
