// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core.listener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import javafx.scene.image.ImageView;

/**
 * A listener that does nothing; subclasses override what they need.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
    }
}
