/*
 * Holds shared HTTP plumbing. It has a Google HTTP client transport for GET requests with retries
 * and a JSON parser, and a reader that decodes a response body to a string. It also holds one
 * OkHttp client used for plain calls.
 */
package com.ixvara.mementofx.utils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;

public class HttpClientHelper {

    /**
     * One transport instance serves every request made through get.
     */
    public final static HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    public static HttpResponse get(String url) throws IOException {
        return get(url, new HttpHeaders());
    }

    /**
     * Each call builds a request factory from the shared transport. Unsuccessful responses and IO
     * errors are retried with exponential backoff, at most 3 times.
     */
    public static HttpResponse get(String url, HttpHeaders headers) throws IOException {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
        request.setUnsuccessfulResponseHandler(
                new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        request.setNumberOfRetries(3);
        // The user agent is written into the caller's headers object, so that object is changed.
        headers.setUserAgent(SystemUtils.getUserAgent());
        request.setHeaders(headers);
        // The parser lets callers map the response JSON into objects.
        request.setParser(new JsonObjectParser(new GsonFactory()));
        return request.execute();
    }

    /**
     * The whole body is buffered in memory. The charset comes from the Content-Type parameter when
     * present, otherwise UTF-8.
     */
    public static String parseHttpResponseUTF8(HttpResponse response) throws IOException {
        InputStream content = response.getContent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(content, out);

        HttpMediaType mediaType = response.getMediaType();
        Charset charset = mediaType != null && mediaType.getCharsetParameter() != null
                ? mediaType.getCharsetParameter()
                : Charsets.UTF_8;

        return out.toString(charset.name());
    }

    /**
     * A single OkHttpClient is shared so calls reuse its connection pool and threads.
     */
    public final static OkHttpClient okClient = new OkHttpClient();

}
