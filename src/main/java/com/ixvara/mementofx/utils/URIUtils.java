package com.ixvara.mementofx.utils;

import com.google.gson.Gson;
import com.ixvara.mementofx.MementoApp;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URIUtils {
    private static final Logger log = Logger.getLogger(URIUtils.class.getName());

    /**
     * Hands the URI (http, mailto:, tel:, file...) to the system's handler for it.
     */
    public static void openURI(String uri) {
        // Needs MementoApp.app to be set.
        MementoApp.app.getHostServices().showDocument(uri);
    }

    /**
     * The text encoded for a query parameter, UTF-8.
     */
    public static String encodeURLSafe(String s) {
        // Form encoding: a space becomes "+", not "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String decodeURLSafe(String s) {
        // "+" decodes to a space; a broken % escape throws IllegalArgumentException.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The last segment of the URL's path, e.g. "123" for "https://host/release/123".
     */
    public static String getLastUriPath(String url) {
        String path;
        try {
            path = URI.create(url).getPath();
        } catch (IllegalArgumentException e) {
            // A string URI.create rejects, such as one with spaces, is cut up as a plain path.
            path = url;
        }
        if (path == null) {
            return null;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String replaceHttpToHttps(String url) {
        return url != null && url.startsWith("http://") ? "https://" + url.substring("http://".length()) : url;
    }

    /**
     * GETs the URL and reads the JSON body into the class; null when the request fails.
     */
    public static <T> T getFromHttpRequest(String url, Class<T> clazz) {
        try {
            // Only IOException is caught; JSON that does not fit the class throws Gson's runtime
            // exception to the caller.
            return new Gson().fromJson(HttpClientHelper.get(url).parseAsString(), clazz);
        } catch (IOException e) {
            log.log(Level.WARNING, url, e);
            return null;
        }
    }
}
