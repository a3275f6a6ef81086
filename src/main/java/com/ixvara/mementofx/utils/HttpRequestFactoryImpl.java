/*
 * Implements IHttpRequestFactory with URIUtils for path segments and the shared OkHttp client for
 * blocking GET requests.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.IHttpRequestFactory;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestFactoryImpl implements IHttpRequestFactory {
    @Override
    public String getLastPathSegment(String url){
        return URIUtils.getLastUriPath(url);
    }

    @Override
    public String get(String urlStr) throws IOException {
        // The call blocks; a non-2xx status returns null, while network failures throw
        // IOException.
        Response result = HttpClientHelper.okClient.newCall(new Request.Builder().url(urlStr).build()).execute();
        return result.isSuccessful() ? result.body().string() : null;
    }
}
