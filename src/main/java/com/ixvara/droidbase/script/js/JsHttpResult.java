/*
 * Carries the outcome of one http request to scripts. The status code and body are fixed at
 * construction, and the headers stay empty until setHeaders replaces the map; header looks them up
 * by name.
 */
package com.ixvara.droidbase.script.js;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible answer of an http request: status code, body text and headers.
 */
public class JsHttpResult extends ScriptableObject {
    private int code;
    private String body;
    private Map<String, List<String>> headers = new HashMap<>();

    @SuppressWarnings("unused")
    public JsHttpResult() {
    }

    public JsHttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * Keeps the given map itself rather than a copy, and returns this so it can be chained after
     * construction.
     */
    public JsHttpResult setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    @JSGetter
    public Integer code() {
        return code;
    }

    @JSGetter
    public String body() {
        return body;
    }

    @JSFunction
    public String header(String name) {
        // The first value of the header, looked up case-insensitively; null when absent.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Null keys are skipped, and a key with no values does not stop the search; for
            // example, with Content-Type mapped to [text/html], header("content-type") returns
            // text/html.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    @Override
    public String getClassName() {
        return "JsHttpResult";
    }
}
