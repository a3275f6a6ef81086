/*
 * A single field value of an entry, keyed by field number, with its text content and the files
 * attached to it. Local files are ones still to be uploaded, carrying path, hash, size and upload
 * details; remote files describe what the server already stores. The reserved number
 * FIELD_NUMBER_FOR_ENTRY_ORDER marks a value that holds the entry's sort order rather than user
 * data.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldValueModel3 implements Serializable {

    private static final long serialVersionUID = 7221114506989005885L;
    /**
     * Negative, so it cannot clash with ordinary field numbers counted from zero upward.
     */
    public static final int FIELD_NUMBER_FOR_ENTRY_ORDER = -2;

    @SerializedName("n")
    public int mNumber;
    @SerializedName("c")
    public String mContent;
    @SerializedName("t")
    public Long mTime;
    @SerializedName("a")
    public String author;

    @SerializedName("f")
    public List<LocalFileModel3> mFiles;
    @SerializedName("rf")
    public List<RemoteFileModel3> mRemoteFiles;

    public FieldValueModel3(int number, String content) {
        mNumber = number;
        mContent = content;
    }

    public FieldValueModel3() {
    }

    /**
     * Compares only number and content, treating two null contents as equal; time, author and file
     * lists are ignored, so a value with a new attachment but the same text counts as unchanged.
     */
    public boolean isTotalEqual(FieldValueModel3 other) {
        return mNumber == other.mNumber && (mContent == null ? other.mContent == null : mContent.equals(other.mContent));
    }

    /**
     * Creates the list on first use, since mFiles stays null until a file is added.
     */
    public void addFile(LocalFileModel3 file) {
        if( mFiles == null) {
            mFiles = new ArrayList<>();
        }
        mFiles.add(file);
    }

    /**
     * files must be non-null, since addAll is called on it directly.
     */
    public void addFiles(List<LocalFileModel3> files) {
        if( mFiles == null) {
            mFiles = new ArrayList<>();
        }
        mFiles.addAll(files);
    }

    public Integer getNumber(){
        return mNumber;
    }

    public List<RemoteFileModel3> getRemoteFiles() {
        return mRemoteFiles;
    }

    /**
     * Describes a file on the device that belongs to a field, together with what is needed to
     * upload it and any error from doing so.
     */
    public static class LocalFileModel3 implements Serializable {

        private static final long serialVersionUID = 1159002470286701887L;

        @SerializedName("path")
        public String mPath;
        @SerializedName("hash")
        public String mMd5Hash;
        @SerializedName("size")
        public long mSize;
        @SerializedName("upload")
        public String mUploadURL;
        @SerializedName("item")
        public String mItemUUID;
        @SerializedName("n")
        public Integer mFieldNumber;
        @SerializedName("e")
        public String mError;
        @SerializedName("uid")
        public Long mUID;

        public LocalFileModel3() {}

        public LocalFileModel3(String path) {
            mPath = path;
        }

        /**
         * Lowercases the hash so comparisons do not depend on case; md5 must be non-null.
         */
        public void prepare(String md5, long size) {
            mMd5Hash = md5.toLowerCase();
            mSize = size;
        }
    }

    /**
     * Describes a file the server holds for a field, including where it can be fetched.
     */
    public static class RemoteFileModel3 implements Serializable {

        @SerializedName("uid")
        public long mUID;
        @SerializedName("path")
        public String mPath;
        @SerializedName("hash")
        public String mHash;
        @SerializedName("blob")
        public String mBlobKey;
        @SerializedName("url")
        public String mServingURL;
        @SerializedName("size")
        public long mSize;

        public boolean isUploaded() {
            // Counts as uploaded only when a blob key is present and non-empty.
            return mBlobKey != null && mBlobKey.length() > 0;
        }
    }

    public boolean isOrderField() {
        return mNumber == FIELD_NUMBER_FOR_ENTRY_ORDER;
    }
}
