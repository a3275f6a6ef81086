// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Shows images from http, https and file URIs (or plain file paths) in ImageViews. Reading and
 * decoding run on loader threads; the image is set on the FX thread. Remote images are kept in
 * the disk cache, decoded ones in the memory cache, as the display options say.
 * <p>
 * A view remembers the URI it was last asked to show, so a late result for an older URI (a
 * reused list cell, say) is dropped.
 */
public class ImageLoader {
    private static final Logger log = Logger.getLogger(ImageLoader.class.getName());

    private static final int THREAD_COUNT = 3;
    private static final String VIEW_URI_KEY = ImageLoader.class.getName() + ".uri";

    private static ImageLoader instance;

    private final ImageDownloader downloader = new BaseImageDownloader();
    private volatile ImageLoaderConfiguration configuration;
    private ExecutorService executor;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * This replaces the configuration on every call; the library keeps the first one and only logs
     * a warning.
     */
    public synchronized void init(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_COUNT, r -> {
                Thread thread = new Thread(r, "image-loader");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public UnlimitedDiskCache getDiskCache() {
        return configuration.diskCache;
    }

    /**
     * Stops the loader threads; loads still running are abandoned.
     */
    public synchronized void stop() {
        // After this, a load that needs a thread fails until init runs again; the library starts
        // new threads.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Before init these calls throw NullPointerException; the library throws
     * IllegalStateException.
     */
    public void displayImage(String uri, ImageView view, ImageSize size) {
        displayImage(uri, view, size, configuration.defaultDisplayImageOptions, null);
    }

    public void displayImage(String uri, ImageView view, ImageSize size, DisplayImageOptions options) {
        displayImage(uri, view, size, options, null);
    }

    public void displayImage(String uri, ImageView view, ImageSize size, ImageLoadingListener listener) {
        displayImage(uri, view, size, configuration.defaultDisplayImageOptions, listener);
    }

    private void displayImage(String uri, ImageView view, ImageSize size, DisplayImageOptions options,
                              ImageLoadingListener listener) {
        view.getProperties().put(VIEW_URI_KEY, uri);
        if (uri == null || uri.isEmpty()) {
            setImage(view, uri, options.getImageForEmptyUri());
            return;
        }

        String memoryKey = uri + "_" + size.getWidth() + "x" + size.getHeight();
        boolean useMemoryCache = options.isCacheInMemory() && configuration.memoryCache != null;
        if (useMemoryCache) {
            Image cached = configuration.memoryCache.get(memoryKey);
            if (cached != null) {
                setImage(view, uri, cached);
                return;
            }
        }

        setImage(view, uri, null);
        submit(() -> {
            FailReason.FailType failType;
            try {
                Image image = decode(readImageData(uri, options), size);
                if (!image.isError()) {
                    if (useMemoryCache) {
                        configuration.memoryCache.put(memoryKey, image);
                    }
                    setImage(view, uri, image);
                    return;
                }
                log.log(Level.FINE, "Cannot decode image " + uri, image.getException());
                failType = FailReason.FailType.DECODING_ERROR;
            } catch (IOException e) {
                log.log(Level.FINE, "Cannot read image " + uri, e);
                failType = FailReason.FailType.IO_ERROR;
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Cannot load image " + uri, e);
                failType = FailReason.FailType.UNKNOWN;
            }
            setImage(view, uri, options.getImageOnFail());
            // The library calls the listener on the UI thread; here it runs on the loader thread.
            if (listener != null) {
                listener.onLoadingFailed(uri, view, new FailReason(failType));
            }
        });
    }

    private synchronized void submit(Runnable task) {
        executor.execute(task);
    }

    /**
     * Sets the image on the FX thread, if the view still waits for this URI.
     */
    private void setImage(ImageView view, String uri, Image image) {
        Runnable set = () -> {
            Object current = view.getProperties().get(VIEW_URI_KEY);
            if (current == null ? uri == null : current.equals(uri)) {
                view.setImage(image);
            }
        };
        if (Platform.isFxApplicationThread()) {
            set.run();
        } else {
            Platform.runLater(set);
        }
    }

    /**
     * The image bytes. A remote image with disk caching on is downloaded into the disk cache once
     * and read from there afterwards.
     */
    private byte[] readImageData(String uri, DisplayImageOptions options) throws IOException {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        boolean remote = scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS;
        UnlimitedDiskCache diskCache = configuration.diskCache;
        if (remote && options.isCacheOnDisk() && diskCache != null) {
            File file = diskCache.get(uri);
            if (!file.exists() || file.length() == 0) {
                diskCache.save(uri, downloader.getStream(uri, null));
            }
            try (InputStream in = new FileInputStream(file)) {
                return in.readAllBytes();
            }
        }
        try (InputStream in = downloader.getStream(uri, null)) {
            return in.readAllBytes();
        }
    }

    /**
     * Decodes the image, scaled down to fit the size when it is larger.
     */
    private Image decode(byte[] data, ImageSize size) {
        int width = Math.max(0, size.getWidth());
        int height = Math.max(0, size.getHeight());
        if (width > 0 || height > 0) {
            int[] original = readDimensions(data);
            if (original != null && (width == 0 || original[0] <= width) && (height == 0 || original[1] <= height)) {
                width = 0;
                height = 0;
            }
        }
        return new Image(new ByteArrayInputStream(data), width, height, true, true);
    }

    /**
     * Width and height from the image header, or null when no reader knows the format.
     */
    private int[] readDimensions(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[]{reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Cannot read image size", e);
        }
        return null;
    }
}
