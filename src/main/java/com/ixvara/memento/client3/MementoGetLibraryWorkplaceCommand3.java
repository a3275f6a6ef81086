/*
 * Asks for a library's workplace, sending the model and workplace versions the client holds, and
 * reads the "nodes" and "shared_nodes" objects into two string maps. Both maps stay empty when the
 * answer has an error or lacks either object.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls a library's workplace: the user's own nodes and the nodes others shared, each keyed
 * "type.id" with its value as text.
 */
public class MementoGetLibraryWorkplaceCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult, MementoGetLibraryWorkplaceCommand3.GetWorkplaceAttr> {

    public MementoGetLibraryWorkplaceCommand3(String authorization, GetWorkplaceAttr attr) {
        super(authorization, attr);
    }

    @Override
    public String getCommandName() {
        return "get_workplace3";
    }

    @Override
    protected GetWorkplaceResult createResultInstance() {
        return new GetWorkplaceResult();
    }

    public static class GetWorkplaceAttr extends MementoLibraryAttrBase {
        @SerializedName("workplace_version")
        private long mWorkplaceVersion;

        public GetWorkplaceAttr(String libUUID, long modelVersion, long workplaceVersion) {
            // The data version is always sent as 0; Gson writes the inherited uuid, model_version
            // and data_version fields next to workplace_version.
            super(libUUID, modelVersion, 0);
            mWorkplaceVersion = workplaceVersion;
        }
    }

    public static class GetWorkplaceResult extends MementoResultBase3 {
        private Map<String, String> mNodes = new HashMap<>();
        private Map<String, String> mSharedNodes = new HashMap<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                return;
            }

            // optJSONObject returns null for a missing key, which readNodes treats as no nodes, so
            // an answer with only "nodes" still succeeds.
            readNodes(body.optJSONObject("nodes"), mNodes);
            readNodes(body.optJSONObject("shared_nodes"), mSharedNodes);
        }

        private static void readNodes(JSONObject json, Map<String, String> nodes) throws JSONException {
            if (json == null) {
                return;
            }
            for (String key : json.keySet()) {
                // Keys are kept in the "type.id" form the server sent, each mapped to its value
                // text.
                nodes.put(key, json.getString(key));
            }
        }

        public Map<String, String> getNodes() {
            return mNodes;
        }

        public Map<String, String> getSharedNodes() {
            return mSharedNodes;
        }
    }
}
