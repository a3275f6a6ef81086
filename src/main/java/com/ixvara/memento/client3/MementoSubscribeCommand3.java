/*
 * Sends the "subs" command as an authorized POST whose body is a JSON object holding the
 * subscription data and its signature. It adds no command parameters, uses 30000 for both the
 * connect and read timeouts, and reads back only the common MementoResultBase3 result.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoSubscribeCommand3 extends MementoCommandWithAuthorizeBase<MementoResultBase3> {
    private String mSubsData;
    private String mSignature;

    public MementoSubscribeCommand3(String sessionId, String subsData, String signature) {
        super(sessionId);
        mSubsData = subsData;
        mSignature = signature;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "subs";
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        // A new empty map each time, so the request carries no command parameters and everything
        // goes in the body.
        return new HashMap<>();
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        // org.json's put removes the key when the value is null, so a null data or signature
        // string is left out of the body rather than sent as null.
        JSONObject json = new JSONObject().put("data", mSubsData)
                .put("sign", mSignature);

        stringWriter.append(json.toString());
    }

    @Override
    protected int getConnectTimeoutMs() {
        return 30000;
    }

    @Override
    protected int getReadTimeout() {
        return 30000;
    }
}
