/*
 * Pulls a library's structure by POSTing its UUID with the model and data versions the client last
 * synced. PullModelResult then reads the model version, the field templates keyed by template
 * UUID, the library title and icon, the options and the optional AES key. A successful answer must
 * have model_version, fields and library, or setBody throws JSONException; options and aes may be
 * absent.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls a library's structure: its field templates, title, icon, options and, for an encrypted
 * library, its key.
 */
public class MementoPullModelCommand3 extends MementoLibraryCommandBase3<MementoPullModelCommand3.PullModelResult, MementoLibraryAttrBase> {

    public MementoPullModelCommand3(String authorization, String libUUID, long modelVersion, long dataVersion) {
        super(authorization, new MementoLibraryAttrBase(libUUID, modelVersion, dataVersion));
    }

    @Override
    public String getCommandName() {
        return "pull_model3";
    }

    @Override
    protected PullModelResult createResultInstance() {
        return new PullModelResult();
    }

    public static class PullModelResult extends MementoResultBase3 {
        private long mModelVersion;
        /**
         * Keyed by template UUID.
         */
        private Map<String, FieldTemplateModel3> mFieldTemplates = new HashMap<>();
        private LibraryModel3 mLibrary;
        private LibraryOptions3 mOptions;
        private String mAESKey;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // Returning here leaves mLibrary null, so getTitle and getIcon throw
            // NullPointerException on an error result.
            if (isHaveError()) {
                return;
            }

            Gson gson = new Gson();
            // This is read first, so a missing model_version throws before any template is stored.
            mModelVersion = body.getLong("model_version");
            JSONArray fields = body.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                FieldTemplateModel3 field = gson.fromJson(fields.getJSONObject(i).toString(), FieldTemplateModel3.class);
                // Templates that share a UUID overwrite each other, and the last one in the array
                // is kept.
                mFieldTemplates.put(field.mTemplateUUID, field);
            }
            // The library object supplies the title and icon that getTitle and getIcon read.
            mLibrary = gson.fromJson(body.getJSONObject("library").toString(), LibraryModel3.class);
            // A library without options gets the defaults.
            mOptions = body.has("options") ? gson.fromJson(body.getJSONObject("options").toString(), LibraryOptions3.class) : new LibraryOptions3();
            // Null for a library that is not encrypted.
            mAESKey = body.optString("aes", null);
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public Map<String, FieldTemplateModel3> getFieldTemplates() {
            return mFieldTemplates;
        }

        public LibraryOptions3 getLibraryOptions() {
            return mOptions;
        }

        public String getTitle() {
            return mLibrary.mTitle;
        }

        public String getIcon() {
            return mLibrary.mIcon;
        }

        public String getAESKey() {
            return mAESKey;
        }
    }
}
