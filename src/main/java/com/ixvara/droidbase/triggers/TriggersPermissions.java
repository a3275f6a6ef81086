/*
 * Holds the permission flags granted to triggers (file read, file write, network, libraries), plus
 * specific library ids and a folder URI. Chained setters return this, so copy and the factory
 * methods build instances in one expression. Instances move through Gson JSON or Java
 * serialization. isRequiredAdditionPermission compares a granted set against a required one to
 * decide whether more access must be requested.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TriggersPermissions implements Serializable {
    private boolean fileRead;
    private boolean fileWrite;
    private boolean network;
    private boolean libraries;
    /**
     * Initialized empty so containsAll and isEmpty checks never see null on a freshly built
     * instance.
     */
    private HashSet<String> librariesIds = new HashSet<>();
    private HashMap<String,String> librariesTitles = new HashMap<>();
    private String fileFolderUri;

    public boolean isFileRead() {
        return fileRead;
    }

    public TriggersPermissions setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
        return this;
    }

    public boolean isFileWrite() {
        return fileWrite;
    }

    public TriggersPermissions setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
        return this;
    }

    public boolean isNetwork() {
        return network;
    }

    public TriggersPermissions setNetwork(boolean network) {
        this.network = network;
        return this;
    }

    public boolean isLibraries() {
        return libraries;
    }

    public TriggersPermissions setLibraries(boolean libraries) {
        this.libraries = libraries;
        return this;
    }

    public HashSet<String> getLibrariesIds() {
        return librariesIds;
    }

    public TriggersPermissions setLibrariesIds(HashSet<String> librariesIds) {
        this.librariesIds = librariesIds;
        return this;
    }

    public String getFileFolderUri() {
        return fileFolderUri;
    }

    public TriggersPermissions setFileFolderUri(String fileFolderUri) {
        this.fileFolderUri = fileFolderUri;
        return this;
    }

    public String toJson(){
        return new Gson().toJson(this);
    }

    /**
     * Returns null for empty input instead of an instance, so callers must handle a missing
     * permission record.
     */
    public static TriggersPermissions fromJson(String json){
        return CommonUtils.isEmpty(json) ? null : new Gson().fromJson(json, TriggersPermissions.class);
    }

    /**
     * Wraps the ids in a new HashSet so that adding ids to the copy leaves the original's set
     * unchanged.
     */
    public TriggersPermissions copy(){
        return new TriggersPermissions()
                .setFileRead(isFileRead())
                .setFileWrite(isFileWrite())
                .setNetwork(isNetwork())
                .setLibraries(isLibraries())
                .setFileFolderUri(getFileFolderUri())
                .setLibrariesIds(new HashSet<>(getLibrariesIds()));
    }

    /**
     * Grants all four flags but no specific library ids and no folder URI.
     */
    public static TriggersPermissions createAllowAll(){
        return new TriggersPermissions()
                .setFileRead(true)
                .setFileWrite(true)
                .setNetwork(true)
                .setLibraries(true);
    }

    /**
     * The default-constructed createDenyAll instance satisfies this. The folder URI and titles are
     * not considered.
     */
    public boolean isDenyAll(){
        return !fileRead && !fileWrite && !network && !libraries && librariesIds.isEmpty();
    }

    public Map<String,String> getLibrariesTitles() {
        return librariesTitles;
    }

    public static TriggersPermissions createDenyAll() {
        return new TriggersPermissions();
    }

    /**
     * Returns true when required asks for anything this grant lacks. Example: granted network
     * only, required network plus file read gives true at the file-read check. Granted library ids
     * {a,b} with required {a} passes the id check. A null required means nothing is needed.
     */
    public boolean isRequiredAdditionPermission(TriggersPermissions required) {
        if (required == null) return false;
        if (required.isNetwork() && !isNetwork()) return true;
        if (required.isFileRead() && !isFileRead()) return true;
        if (required.isFileWrite() && !isFileWrite()) return true;
        if (required.isLibraries() && !isLibraries()) return true;
        if (!getLibrariesIds().containsAll(required.getLibrariesIds())) return true;
        return false;
    }
}
