/*
 * Pairs a field template's UUID with its definition kept as a raw JSON string, plus an optional
 * deleted flag that stays null unless set.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FieldTemplateModel3 implements Serializable {

    @SerializedName("uuid")
    public String mTemplateUUID;
    @SerializedName("model")
    public String mJsonModel;
    @SerializedName("deleted")
    public Boolean mDeleted;

    public FieldTemplateModel3(String templateUUID, String jsonModel) {
        this.mTemplateUUID = templateUUID;
        this.mJsonModel = jsonModel;
    }
}
