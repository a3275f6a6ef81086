/*
 * Uploads a whole library definition with the "upload3" command: a POST whose body is the Gson
 * JSON of an UploadLibrary. The caller builds an UploadLibrary with its UUID, title, icon, color
 * and template engine version. It then chains addField and the option setters, which write into
 * one LibraryOptions3 instance, and can set an AES key. UploadLibraryResult reads the new model
 * and data versions from the "library" object in the response.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoUploadLibraryCommand3 extends MementoCommandWithAuthorizeBase<MementoUploadLibraryCommand3.UploadLibraryResult> {

    private UploadLibrary mLibrary;

    public static class UploadLibrary {
        public UploadLibrary(String libUUID, String title, String icon, int color, int templateEngineVersion) {
            mLibUUID = libUUID;
            mTitle = title;
            mIcon = icon;
            mColor = color;
            mTemplateEngineVersion = templateEngineVersion;
        }

        @SerializedName("uuid")
        public String mLibUUID;

        @SerializedName("title")
        public String mTitle;

        @SerializedName("icon")
        public String mIcon;

        @SerializedName("color")
        public int mColor;

        @SerializedName("stv")
        public int mTemplateEngineVersion;

        @SerializedName("fields")
        public List<FieldTemplateModel3> mFields = new ArrayList<>();

        /**
         * Created up front, so the option setters below never find it null, unless a caller
         * assigns null to this public field.
         */
        @SerializedName("options")
        public LibraryOptions3 mOptions = new LibraryOptions3();

        /**
         * Stays null, and so by default is not written by Gson, until setAESKey is called.
         */
        @SerializedName("aes")
        public String mAESKey;

        public LibraryOptions3 getOptions(){ return  mOptions; }

        /**
         * Each call appends one FieldTemplateModel3 built from the field UUID and its JSON model
         * text; adding the same UUID twice gives two entries.
         */
        public UploadLibrary addField(String uuid, String jsonModel){
            mFields.add(new FieldTemplateModel3(uuid, jsonModel));
            return this;
        }

        public UploadLibrary setEntryPagesJson(String entryPagesJson) {
            // The option setters all return this, so calls can be chained; each one overwrites a
            // single value in the shared options object.
            mOptions.mEntryPages = entryPagesJson;
            return this;
        }

        public UploadLibrary setScriptsPermissions(String requiredPermissions) {
            mOptions.mScriptsPermissions = requiredPermissions;
            return this;
        }

        public UploadLibrary setUniqueName(boolean uniqueNames) {
            mOptions.mUniqueNames = uniqueNames;
            return this;
        }

        public UploadLibrary setCustomIconData(String customIcon) {
            mOptions.mCustomIcon = customIcon;
            return this;
        }

        public UploadLibrary setTriggersJson(String triggersJson) {
            mOptions.mTriggers = triggersJson;
            return this;
        }

        public void setAESKey(String aesKey) {
            mAESKey = aesKey;
        }
    }


    public MementoUploadLibraryCommand3(String sessionId, UploadLibrary lib) {
        super(sessionId);
        mLibrary = lib;
    }


    public static class UploadLibraryResult extends MementoResultBase3 {
        private long mModelVersion;
        private long mDataVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) {
                return;
            }

            // Unlike the push result, this uses getJSONObject and getLong, so a missing "library"
            // object or version key throws JSONException instead of giving 0.
            JSONObject libJson = body.getJSONObject("library");
            mModelVersion = libJson.getLong("model_version");
            mDataVersion = libJson.getLong("data_version");
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public long getDataVersion() {
            return mDataVersion;
        }
    }

    @Override
    protected boolean isHaveRequestBody() { return true; }

    @Override
    public String getCommandName() {
        return "upload3";
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        // Writes the whole UploadLibrary, including its fields list and options, as one JSON
        // object; nothing else is added to the body.
        stringWriter.append(new Gson().toJson(mLibrary));
    }
    @Override
    protected UploadLibraryResult createResultInstance() {
        return new UploadLibraryResult();
    }

}
