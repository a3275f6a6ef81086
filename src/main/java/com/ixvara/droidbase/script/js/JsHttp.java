package com.ixvara.droidbase.script.js;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Script-visible http client. Requests are made by the request factory the program supplies, and
 * each one needs the network permission of the running script.
 */
public class JsHttp extends ScriptableObject {
    private IJsHttpRequestFactory requestFactory;
    private final Map<String, String> headers = new HashMap<>();

    public JsHttp setRequestFactory(IJsHttpRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
        return this;
    }

    @Override
    public String getClassName() {
        return "JsHttp";
    }

    /**
     * Adds the properties of the object as headers of the following requests; returns this for
     * chaining.
     */
    @JSFunction
    public JsHttp headers(Scriptable headers) {
        for (Object id : headers.getIds()) {
            String name = Context.toString(id);
            this.headers.put(name, Context.toString(ScriptableObject.getProperty(headers, name)));
        }
        return this;
    }

    @JSFunction
    public JsHttpResult get(String url) {
        checkNetwork();
        try {
            return initResult(requestFactory.get(url, headers));
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    @JSFunction
    public JsHttpResult post(String url, String data) {
        checkNetwork();
        try {
            return initResult(requestFactory.post(url, data, headers));
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    /**
     * Sends the properties of the object as a multipart form; a value starting with "file:" sends
     * that file, which also needs the read permission.
     */
    @JSFunction
    public JsHttpResult form(String url, Scriptable parts) {
        checkNetwork();
        Map<String, String> formParts = new HashMap<>();
        for (Object id : parts.getIds()) {
            String name = Context.toString(id);
            String value = Context.toString(ScriptableObject.getProperty(parts, name));
            if (value.startsWith("file:") && !((IJsPermissionsCheckerGetter) ScriptableObject.getTopLevelScope(this))
                    .getPermissionsChecker().canRead(new File(URI.create(value).getPath()))) {
                throw ScriptRuntime.constructError("PermissionError", "Can't read file " + value);
            }
            formParts.put(name, value);
        }
        try {
            return initResult(requestFactory.form(url, formParts));
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    private JsHttpResult initResult(JsHttpResult result) {
        ScriptRuntime.setObjectProtoAndParent(result, ScriptableObject.getTopLevelScope(this));
        return result;
    }

    /**
     * Refused unless the script's top-level scope grants the network.
     */
    private void checkNetwork() {
        Scriptable top = ScriptableObject.getTopLevelScope(this);
        if (!(top instanceof IJsPermissionsCheckerGetter)
                || !((IJsPermissionsCheckerGetter) top).getPermissionsChecker().canNetwork()) {
            throw ScriptRuntime.constructError("PermissionError", "Can't access to network");
        }
    }
}
