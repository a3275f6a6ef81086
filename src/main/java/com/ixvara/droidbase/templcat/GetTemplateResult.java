package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.results.MementoResultBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One catalog template with its body: the JSON text of its field templates and entry pages.
 */
public class GetTemplateResult extends MementoResultBase {

    private String templateBody;

    @Override
    public void setBody(JSONObject body) throws JSONException {
        // getString throws JSONException when the reply has no "body" key, so such a reply fails
        // instead of leaving null.
        templateBody = body.getString("body");
    }

    public String getTemplateBody() {
        return templateBody;
    }
}
