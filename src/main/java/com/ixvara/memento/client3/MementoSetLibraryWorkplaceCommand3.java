/*
 * Pushes a library's changed workplace nodes together with the model and workplace versions the
 * client holds, then reads back the workplace version the server now has. Gson serializes the
 * nodes map under "nodes" next to the inherited library fields.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes changed workplace nodes of a library and reads back the new workplace version.
 */
public class MementoSetLibraryWorkplaceCommand3 extends MementoLibraryCommandBase3<MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult, MementoSetLibraryWorkplaceCommand3.SetWorkplaceAttr> {

    public MementoSetLibraryWorkplaceCommand3(String authorization, SetWorkplaceAttr attr) {
        super(authorization, attr);
    }

    @Override
    public String getCommandName() {
        return "set_workplace3";
    }

    @Override
    protected SetWorkplaceResult createResultInstance() {
        return new SetWorkplaceResult();
    }

    public static class SetWorkplaceAttr extends MementoLibraryAttrBase {
        @SerializedName("workplace_version")
        private long mWorkplaceVersion;

        /**
         * Keyed "type.id"; the value "ghost" marks a deleted node.
         */
        @SerializedName("nodes")
        private Map<String, String> mNodes = new HashMap<>();

        public SetWorkplaceAttr(String libUUID, long modelVersion, long workplaceVersion, Map<String, String> nodes) {
            // For this command the data version always goes as 0.
            super(libUUID, modelVersion, 0);
            mWorkplaceVersion = workplaceVersion;
            // copied, so the body does not depend on the caller's map afterwards
            mNodes.putAll(nodes);
        }
    }

    public static class SetWorkplaceResult extends MementoResultBase3 {
        private long mWorkplaceVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                // On an error the version stays 0, and a missing workplace_version key is never
                // read.
                return;
            }

            // This key is required in a successful answer; getLong throws JSONException when it is
            // missing.
            mWorkplaceVersion = body.getLong("workplace_version");
        }

        public long getWorkplaceVersion() {
            return mWorkplaceVersion;
        }
    }
}
