package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result base of the version 3 commands. Besides the 406 "error" header, an answer body may report
 * a failure under the key "error"; a successful body has no such key.
 */
public class MementoResultBase3 extends MementoResultBase {

    @Override
    public void setBody(JSONObject body) throws JSONException {
        super.setBody(body);
        // A body error is stored through setError, so getError returns it ahead of any 406 header.
        if (body.has("error")) {
            setError(body.getString("error"));
        }
    }

    public boolean isHaveError() {
        // True both for a body error and for a 406 answer carrying an "error" header.
        return getError() != null;
    }
}
