// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens the data of an image URI.
 */
public interface ImageDownloader {

    InputStream getStream(String imageUri, Object extra) throws IOException;

    /**
     * URI schemes the loader reads. Anything else, a plain file path included, is UNKNOWN.
     */
    enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), UNKNOWN("");

        private final String scheme;

        Scheme(String scheme) {
            this.scheme = scheme;
        }

        public static Scheme ofUri(String uri) {
            if (uri != null) {
                String lower = uri.toLowerCase(Locale.US);
                for (Scheme s : values()) {
                    if (s != UNKNOWN && lower.startsWith(s.scheme + ":")) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        /**
         * "file" and "/a/b.png" give "file:///a/b.png".
         */
        public String wrap(String path) {
            return scheme + "://" + path;
        }

        /**
         * The part after the scheme. For FILE this is the file path, whether the URI has one
         * slash (file:/a/b.png), three (file:///a/b.png) or a Windows drive (file:/C:/a/b.png).
         */
        public String crop(String uri) {
            // The library throws when the URI has another scheme.
            String rest = uri.substring(scheme.length() + 1);
            if (this != FILE) {
                return rest.startsWith("//") ? rest.substring(2) : rest;
            }
            return rest.matches("^/*[A-Za-z]:.*") ? rest.replaceFirst("^/+", "") : rest.replaceFirst("^/+", "/");
        }
    }
}
