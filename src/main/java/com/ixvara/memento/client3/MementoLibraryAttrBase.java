package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

/**
 * The part of every library command body that names the library and the model and data versions
 * the client last synced.
 */
public class MementoLibraryAttrBase {

    /**
     * These annotations are the JSON keys of every library command body, so renaming one changes
     * what the server receives. By default Gson omits a null uuid.
     */
    @SerializedName("uuid")
    private String mLibUUID;

    @SerializedName("model_version")
    private long mModelVersion;

    @SerializedName("data_version")
    private long mDataVersion;

    public MementoLibraryAttrBase(String libUUID, long modelVersion, long dataVersion) {
        mLibUUID = libUUID;
        mModelVersion = modelVersion;
        mDataVersion = dataVersion;
    }
}
