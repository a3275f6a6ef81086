/*
 * Performs HTTP GET, JSON POST and multipart form requests for scripts through OkHttp, always
 * sending the configured User-Agent. Each call runs synchronously on the caller's thread. It
 * returns the status code, the whole body read as a string, and the response headers grouped by
 * name.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.IJsHttpRequestFactory;
import com.ixvara.droidbase.script.js.JsHttpResult;
import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class JsHttpRequestFactoryImpl implements IJsHttpRequestFactory {
    /**
     * Uses the shared OkHttpClient from HttpClientHelper rather than building one per instance.
     */
    private OkHttpClient client = HttpClientHelper.okClient;
    private String userAgent;

    public JsHttpRequestFactoryImpl(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public JsHttpResult get(String url, Map headers) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
            .header("User-Agent", userAgent)
            .url(url);
        // Script headers are added after User-Agent with addHeader, so a script's own User-Agent
        // is sent as an extra value and does not replace the configured one.
        setHeaders(requestBuilder, headers);
        Request request = requestBuilder.build();
        // execute blocks until the response arrives. Non-2xx statuses come back as results;
        // network failures throw IOException.
        Response response = client.newCall(request).execute();
        return createJSResponse(response);
    }

    private JsHttpResult createJSResponse(Response response) throws IOException {
        // body().string() reads the whole body into memory and closes the response body.
        return new JsHttpResult(response.code(), response.body().string()).setHeaders(getHeadersMap(response.headers()));
    }

    private void setHeaders(Request.Builder rb, Map headers) {
        for(Object k : headers.keySet()) {
            // The map comes from the script untyped, so keys and values are turned into text with
            // toString; for example, a number 5 becomes "5".
            rb.addHeader(k.toString(), headers.get(k).toString());
        }
    }

    @NotNull
    private Map<String, List<String>> getHeadersMap(Headers responseHeaders) {
        Map<String, List<String>> headersMap = new HashMap<>();
        for(String name : responseHeaders.names()) {
            // values(name) returns every value of a repeated header, so two Set-Cookie lines end
            // up as one list of two.
            headersMap.put(name, responseHeaders.values(name));
        }
        return headersMap;
    }

    @Override
    public JsHttpResult post(String url, String data, Map headers) throws IOException {
        // The body is always labeled as UTF-8 JSON, whatever the string holds.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
        Request.Builder requestBuilder = new Request.Builder()
            .header("User-Agent", userAgent)
            .post(body)
            .url(url);
        setHeaders(requestBuilder, headers);
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        return createJSResponse(response);
    }

    @Override
    public JsHttpResult form(String url, Map<String, String> parts) throws IOException {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);
        for(Map.Entry<String, String> e : parts.entrySet()) {
            if (e.getValue().startsWith("file:")) {
                File file = new File(URI.create(e.getValue()).getPath());
                if (file.exists()) {
                    // probeContentType may return null, and the part is then sent without a media
                    // type.
                    String contentType = Files.probeContentType(file.toPath());
                    requestBuilder.addFormDataPart(e.getKey(), file.getName(),
                        RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, file));
                }
            } else {
                requestBuilder.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        // Unlike get and post, form requests apply no script-supplied headers.
        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .post(requestBuilder.build()).build();
        Response response = client.newCall(request).execute();
        // toMultimap gives the response headers in the same name-to-values shape that
        // getHeadersMap builds.
        return new JsHttpResult(response.code(), response.body().string()).setHeaders(response.headers().toMultimap());
    }
}
