package com.ixvara.droidbase.script.js;

import java.io.IOException;
import java.util.Map;

/**
 * Performs the requests of a script's http() object; the program supplies the implementation.
 */
public interface IJsHttpRequestFactory {
    JsHttpResult get(String url, Map headers) throws IOException;
    JsHttpResult post(String url, String data, Map headers) throws IOException;
    /**
     * Takes named parts instead of a body and, unlike get and post, no headers.
     */
    JsHttpResult form(String url, Map<String, String> parts) throws IOException;
}
