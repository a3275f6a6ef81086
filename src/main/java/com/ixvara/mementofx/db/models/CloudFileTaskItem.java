/*
 * Holds one cloud file transfer job: the library ID, the local file model and the file on disk,
 * plus a transfer type and a state. A new item always starts in QUEUE. To change the state, the
 * copy constructor builds a new item from an old one, since there are no setters.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;

import java.io.File;
import java.io.Serializable;

public class CloudFileTaskItem implements Serializable {
    public enum TaskType {
        UPLOAD, DOWNLOAD
    }

    public enum TaskState {
        QUEUE,RUNNING,ERROR
    }

    /**
     * Starts as UPLOAD, and no constructor or method here changes it, so every item reports
     * UPLOAD.
     */
    private TaskType type = TaskType.UPLOAD;
    private TaskState state;
    private String libUUID;
    private FieldValueModel3.LocalFileModel3 localFileModel;

    private File file;

    public CloudFileTaskItem(String libUUID, FieldValueModel3.LocalFileModel3 localFileModel, File file) {
        this.localFileModel = localFileModel;
        this.file = file;
        this.state = TaskState.QUEUE;
        this.libUUID = libUUID;
    }

    /**
     * Delegates to the main constructor, which sets QUEUE, and then overwrites that with the given
     * state. The source's type is not copied, but it can only be UPLOAD anyway.
     */
    public CloudFileTaskItem(CloudFileTaskItem source, TaskState state) {
        this(source.getLibUUID(), source.getLocalFileModel(), source.getFile());
        this.state = state;
    }

    public TaskType getType() {
        return type;
    }

    public TaskState getState() {
        return state;
    }

    public FieldValueModel3.LocalFileModel3 getLocalFileModel() {
        return localFileModel;
    }

    public File getFile() {
        return file;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
