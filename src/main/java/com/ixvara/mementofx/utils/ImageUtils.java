/*
 * Loads an AWT image for a URI, preferring a copy already in the Universal Image Loader disk
 * cache.
 */
package com.ixvara.mementofx.utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtils {
    public static Image loadCached(String imageUri){
        File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
        // Only an existing, non-empty cached file is used; otherwise the original URI is read
        // through the downloader.
        if(imageFile != null && imageFile.exists() && imageFile.length() > 0){
            imageUri = ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath());
        }
        try(InputStream s = new BaseImageDownloader().getStream(imageUri, null)) {
            return ImageIO.read(s);
        } catch (IOException e) {
            // Read failures give null. ImageIO.read also returns null when no reader handles the
            // format.
            return null;
        }
    }
}
