/*
 * Reads the user's storage info with a GET "get_storage3" command that sends no body and no
 * parameters. The result uses Gson to map the reply's "storage" object onto a model.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetStorageCommand3 extends MementoCommandWithAuthorizeBase<MementoGetStorageCommand3.GetStorageResult> {

    public MementoGetStorageCommand3(String authorization) {
        super(authorization);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_storage3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected GetStorageResult createResultInstance() {
        return new GetStorageResult();
    }

    public static class GetStorageResult extends MementoResultBase3 {
        private UserStorageModel3 mUserStorage;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // On an error reply the storage stays null, so callers should check for an error
            // before using getUserStorage.
            if (isHaveError()) {
                return;
            }

            // A missing "storage" object throws JSONException.
            mUserStorage = new Gson().fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
        }

        public UserStorageModel3 getUserStorage() {
            return mUserStorage;
        }
    }
}
