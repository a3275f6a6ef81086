/*
 * Holds the largest single-file size for a server, defaulting to 100 MiB (104,857,600 bytes),
 * where a zero value means the default.
 */
package com.ixvara.mementofx.client;

public class MementoServerProfile {

    public static final long DEFAULT_MAX_ONE_FILE_SIZE = 100 * 1024 * 1024;

    public long maxOneFileSize = DEFAULT_MAX_ONE_FILE_SIZE;

    public void setMaxOneFileSize(long value) {
        this.maxOneFileSize = value != 0 ? value : DEFAULT_MAX_ONE_FILE_SIZE;
    }
}
