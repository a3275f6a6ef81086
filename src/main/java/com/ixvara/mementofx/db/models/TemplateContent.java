/*
 * Holds a field content record that also carries an owner identifier and a field identifier, which
 * Gson serializes under the short keys "o" and "t".
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

public class TemplateContent extends FieldContent {

    @SerializedName("o")
    private String ownerUUID;

    @SerializedName("t")
    private String fieldUUID;

    public String getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public String getFieldUUID() {
        return fieldUUID;
    }

    public void setFieldUUID(String fieldUUID) {
        this.fieldUUID = fieldUUID;
    }
}
