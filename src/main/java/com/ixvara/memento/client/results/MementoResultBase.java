package com.ixvara.memento.client.results;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of one server command: the HTTP status, the response headers, the error code and, for
 * the statuses that carry one, the parsed JSON body.
 */
public class MementoResultBase {

    /**
     * Stays 0 until setResponseCode is called.
     */
    private int responseCode;
    private String error;
    /**
     * HTTP header names are case-insensitive, so they are kept in a map that ignores case.
     */
    private Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Replaces any earlier headers. Names differing only in case collapse into one entry, and the
     * later entry wins.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // the status line comes under a null key
            if (e.getKey() != null) {
                this.headers.put(e.getKey(), e.getValue());
            }
        }
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * The error code of a 406 answer comes in its "error" header; the lookup here ignores the case
     * of the header name.
     */
    public String getError() {
        // An error set through setError wins. The header is consulted only for 406, so any other
        // status without setError has no error.
        if (error == null && responseCode == 406) {
            return headers.get("error");
        }
        return error;
    }

    /**
     * Only a 200 answer has a JSON body to parse.
     */
    public boolean haveResponseBody(int responseCode) {
        // Every other status, including other 2xx codes, counts as having no body.
        return responseCode == 200;
    }

    /**
     * Ignores the body. Subclasses override it to read their fields.
     */
    public void setBody(JSONObject body) throws JSONException {
    }
}
