// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core.listener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import javafx.scene.image.ImageView;

/**
 * Told about a load of one image. Called on a loader thread, not the FX thread.
 */
public interface ImageLoadingListener {
    /**
     * The library's interface also has started, complete and cancelled callbacks.
     */
    void onLoadingFailed(String imageUri, ImageView view, FailReason failReason);
}
