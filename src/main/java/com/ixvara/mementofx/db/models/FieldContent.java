/*
 * Holds one stored field value as optional real, integer and string parts, plus an attribute
 * string and a list of referenced ids, serialized by Gson under the short keys r, i, s, a and
 * refs. addRef creates the refs list the first time it is needed, so getRefs returns null until a
 * reference is added or setRefs is called. clearRef and removeRef do nothing while the list is
 * null. copy builds a separate instance that gets its own refs list.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldContent implements Serializable {

    @SerializedName("r")
    private Double realContent;
    @SerializedName("i")
    private Integer intContent;
    @SerializedName("s")
    private String stringContent;

    @SerializedName("a")
    private String attr;

    @SerializedName("refs")
    private List<String> refs;

    public FieldContent(){

    }

    public String getStringContent() {
        return stringContent;
    }

    public void setStringContent(String stringContent) {
        this.stringContent = stringContent;
    }

    public Integer getIntContent() {
        return intContent;
    }

    public void setIntContent(Integer intContent) {
        this.intContent = intContent;
    }

    public Double getRealContent() {
        return realContent;
    }

    public void setRealContent(Double realContent) {
        this.realContent = realContent;
    }

    /**
     * Returns the internal list itself, so edits made by a caller change this object.
     */
    public List<String> getRefs() {
        return refs;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this object; a
     * null argument throws from the ArrayList constructor.
     */
    public void setRefs(List<String> refs) {
        this.refs = new ArrayList<>(refs);
    }

    public void addRef(String uuid){
        if (refs == null)
            refs = new ArrayList<String>();
        refs.add(uuid);
    }

    public void clearRef(){
        if (refs != null)
            refs.clear();
    }

    /**
     * remove(Object) deletes only the first equal id, so duplicates added through addRef stay.
     */
    public void removeRef(String uuid){
        if (refs != null)
            refs.remove(uuid);
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public FieldContent copy(){
        FieldContent fc = new FieldContent();
        fc.setIntContent(this.intContent);
        fc.setRealContent(this.realContent);
        fc.setStringContent(this.stringContent);
        fc.setAttr(this.attr);
        if (this.refs != null){
            fc.setRefs(new ArrayList<>(refs));
        }
        return fc;
    }
}
