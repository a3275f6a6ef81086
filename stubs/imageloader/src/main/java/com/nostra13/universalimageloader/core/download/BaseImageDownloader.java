// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads http and https URIs over the network, and file URIs and plain paths from disk.
 */
public class BaseImageDownloader implements ImageDownloader {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_REDIRECTS = 5;

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromNetwork(imageUri);
            case FILE:
                return new BufferedInputStream(new FileInputStream(Scheme.FILE.crop(imageUri)));
            default:
                // The library throws UnsupportedOperationException here rather than reading a
                // file.
                return new BufferedInputStream(new FileInputStream(imageUri));
        }
    }

    /**
     * Follows redirects, also from http to https, which HttpURLConnection alone does not.
     */
    private InputStream getStreamFromNetwork(String imageUri) throws IOException {
        URL url = new URL(imageUri);
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code / 100 == 3 && connection.getHeaderField("Location") != null && i < MAX_REDIRECTS) {
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            // The library accepts only code 200; here any 2xx passes.
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return new BufferedInputStream(connection.getInputStream());
        }
    }
}
