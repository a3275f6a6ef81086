/*
 * Declares fetching a URL as text and extracting a path's last segment.
 */
package com.ixvara.droidbase.utils;

import java.io.IOException;

public interface IHttpRequestFactory {
    public String get(String url) throws IOException;
    public String getLastPathSegment(String filepath);
}
