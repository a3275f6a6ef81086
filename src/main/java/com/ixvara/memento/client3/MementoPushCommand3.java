/*
 * Builds the "push3" library command, which sends changed entries and, optionally, a new library
 * model, and then reads back the versions, errors and pending uploads that the response reports. A
 * caller creates a PushAttr with the library UUID and its current model and data versions. It then
 * adds entries, and can call addModel to fill a LibraryModelContainer, before passing the attr to
 * the command. Gson turns the @SerializedName keys into JSON property names. PushResult.setBody
 * fills its fields from the response body, and EntryPushResult reads a per-field map in which a
 * Number means a new version and any other value is an error text.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoPushCommand3 extends MementoLibraryCommandBase3<MementoPushCommand3.PushResult,MementoPushCommand3.PushAttr> {
    public MementoPushCommand3(String sessionId, PushAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "push3";
    }

    @Override
    protected PushResult createResultInstance() {
        return new PushResult();
    }

    @Override
    protected int getReadTimeout() {
        // Returns 60000, twice the 30000 read timeout that the subscribe command uses.
        return 60000;
    }


    /**
     * The request payload: the entries go under "entries", the optional model under "model", and
     * the create_upload_url flag, which starts as false.
     */
    public static class PushAttr extends MementoLibraryAttrBase {
        @SerializedName("entries")
        private List<EntryModel3> mEntries = new ArrayList<>();

        /**
         * Groups field templates, library properties, options and the template engine version
         * ("stv") into one "model" object.
         */
        public static class LibraryModelContainer {
            public LibraryModelContainer(int templateEngineVersion) {
                mTemplateEngineVersion = templateEngineVersion;
            }

            @SerializedName("fields")
            private List<FieldTemplateModel3> mFields = new ArrayList<>();

            @SerializedName("library")
            private LibraryModel3 mLibrary;

            @SerializedName("options")
            private LibraryOptions3 mOptions;

            @SerializedName("stv")
            private int mTemplateEngineVersion;

            public LibraryModelContainer addField(FieldTemplateModel3 field){
                mFields.add(field);
                return this;
            }

            public LibraryModelContainer addFields(List<FieldTemplateModel3> fields){
                mFields.addAll(fields);
                return this;
            }

            public void setLibrary(LibraryModel3 library) {
                mLibrary = library;
            }

            /**
             * This setter and the next two create a LibraryModel3 only when none exists yet, so
             * title, icon and color can be set in any order onto one shared instance; a later
             * setLibrary call replaces that instance and drops these values.
             */
            public void setLibraryTitle(String title){
                if(mLibrary == null){
                    mLibrary = new LibraryModel3();
                }
                mLibrary.mTitle = title;
            }
            public void setLibraryIcon(String icon){
                if(mLibrary == null){
                    mLibrary = new LibraryModel3();
                }
                mLibrary.mIcon = icon;
            }
            public void setLibraryColor(int color){
                if(mLibrary == null){
                    mLibrary = new LibraryModel3();
                }
                mLibrary.mColor = color;
            }

            public void setOptions(LibraryOptions3 options) {
                mOptions = options;
            }

            /**
             * The template engine version is not checked here, so a container that holds only its
             * stv value still counts as empty.
             */
            public boolean isEmpty() {
                return mLibrary == null && mFields.isEmpty() && mOptions == null;
            }
        }

        @SerializedName("model")
        private LibraryModelContainer mModel;

        @SerializedName("create_upload_url")
        private boolean mCreateUploadURL = false;


        public PushAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }

        public PushAttr addEntry(EntryModel3 entryModel){
            mEntries.add(entryModel);
            return this;
        }

        public PushAttr addEntry(Collection<EntryModel3> entryModels){
            mEntries.addAll(entryModels);
            return this;
        }

        /**
         * Replaces any earlier container, so a container returned by a previous call is no longer
         * part of the request.
         */
        public LibraryModelContainer addModel(int templateEngineVersion){
            mModel = new LibraryModelContainer(templateEngineVersion);
            return mModel;
        }

        /**
         * Returns the live list, so changes made to it change the entries that are sent.
         */
        public List<EntryModel3> getEntries() { return mEntries; }

        public void setModel(LibraryModelContainer model) { mModel = model; }
    }

    public static class EntryPushResult {
        /**
         * Number - new field version (successful update)
         * anything else - error description
         */
        public Map<Integer, Object> mFieldUpdateVersions = new HashMap<>();

        /**
         * Example with the map {3: 7, 4: "conflict"}: field 3 gives true and version 7, field 4
         * gives false and the error "conflict", and an absent field 5 gives false, 0 and null.
         */
        public boolean isSuccessUpdate(int fieldNumber) {
            return mFieldUpdateVersions.containsKey(fieldNumber) &&
                    mFieldUpdateVersions.get(fieldNumber) instanceof Number;
        }

        /**
         * Gives 0 both for a failed update and for an absent field, so call isSuccessUpdate to
         * tell these cases apart.
         */
        public int getNewFieldVersion(int fieldNumber) {
            return isSuccessUpdate(fieldNumber) ? ((Number) mFieldUpdateVersions.get(fieldNumber)).intValue() : 0;
        }

        public String getUpdateError(int fieldNumber) {
            return mFieldUpdateVersions.containsKey(fieldNumber) && !isSuccessUpdate(fieldNumber) ? mFieldUpdateVersions.get(fieldNumber).toString() : null;
        }
    }

    public static class PushResult extends MementoResultBase3 {
        private long mDataVersion;

        private long mModelVersion;

        private Map<String, String> mUpdateErrors = new HashMap<>();
        private List<FieldValueModel3.LocalFileModel3> mNeedUploadFiles;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            // The base class parses first; if it finds an error, the versions stay 0, the error
            // map stays empty and the upload list stays null.
            super.setBody(body);
            if (isHaveError()) {
                return;
            }

            // optLong returns 0 when the key is missing, so a missing version comes back as 0 with
            // no exception.
            mDataVersion = body.optLong("data_version");
            mModelVersion = body.optLong("model_version");

            // "update_errors" maps each entry UUID to its error text; entries that have no error
            // do not appear in the map.
            if (body.has("update_errors")) {
                JSONObject updatedErrorJson = body.getJSONObject("update_errors");
                Iterator<String> it = updatedErrorJson.keys();
                while (it.hasNext()) {
                    String entryUUID = it.next();
                    mUpdateErrors.put(entryUUID, updatedErrorJson.getString(entryUUID));
                }
            }

            // Gson parses the JSON text of the array into LocalFileModel3 objects; Arrays.asList
            // makes the list fixed-size, and the list stays null when the key is absent.
            if(body.has("need_upload_files")){
                mNeedUploadFiles = Arrays.asList(new Gson().fromJson(body.getJSONArray("need_upload_files").toString(),
                        FieldValueModel3.LocalFileModel3[].class));
            }
        }

        /**
         * Null when the response had no "need_upload_files" key or reported an error.
         */
        public List<FieldValueModel3.LocalFileModel3> getNeedUploadFiles() {
            return mNeedUploadFiles;
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public Map<String, String> getUpdateErrors() {
            return mUpdateErrors;
        }

        /**
         * Null when the push reported no error for this entry.
         */
        public String getEntryUpdateError(String entryUUID) {
            return mUpdateErrors.get(entryUUID);
        }
    }
}
