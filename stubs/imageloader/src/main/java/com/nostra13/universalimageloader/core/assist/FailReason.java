// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core.assist;

/**
 * Why an image could not be shown.
 */
public class FailReason {

    public enum FailType {
        /** The image could not be read (network or file error). */
        IO_ERROR,
        /** The data was read but is not an image that can be decoded. */
        DECODING_ERROR,
        UNKNOWN
    }

    private final FailType type;

    /**
     * The library's constructor also takes the cause.
     */
    public FailReason(FailType type) {
        this.type = type;
    }

    public FailType getType() {
        return type;
    }
}
