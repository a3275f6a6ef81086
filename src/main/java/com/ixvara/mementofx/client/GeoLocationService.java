/*
 * Looks up the caller's public IP address and coordinates through a public JSON geolocation
 * service on a background task. The request retries with exponential back-off, both on
 * unsuccessful responses and on I/O errors. A successful body is read as a string and mapped by
 * Gson onto GeoLocationResult.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GeoLocationService extends Service<GeoLocationService.GeoLocationResult> {

    /**
     * Gson fills the fields by their serialized names, so the longitude and latitude keys land in
     * lng and lat; missing keys leave null and 0.0.
     */
    public static class GeoLocationResult {
        @SerializedName("ip")
        String ip;
        @SerializedName("longitude")
        double lng;
        @SerializedName("latitude")
        double lat;

        public String getIp() {
            return ip;
        }

        public double getLng() {
            return lng;
        }

        public double getLat() {
            return lat;
        }
    }

    /** Global instance of the HTTP transport. */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    @Override
    protected Task<GeoLocationResult> createTask() {
        return new Task<GeoLocationResult>() {
            @Override
            protected GeoLocationResult call() throws Exception {
                HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
                GenericUrl url = new GenericUrl("http://freegeoip.net/json/");
                HttpRequest request = requestFactory.buildGetRequest(url);
                // Both back-off handlers share the retry count set below, so a failed response or
                // an IOException is retried up to three times with growing pauses.
                request.setUnsuccessfulResponseHandler(
                        new HttpBackOffUnsuccessfulResponseHandler(
                                new ExponentialBackOff()));
                request.setIOExceptionHandler(
                        new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
                request.setNumberOfRetries(3);
                request.setParser(new JsonObjectParser(new GsonFactory()));
                HttpResponse result = request.execute();
                if (result.isSuccessStatusCode()){
                    // Gson parses the raw body text here, not the parser set on the request.
                    return new Gson().fromJson(result.parseAsString(), GeoLocationResult.class);
                }
                else
                    return null;
            }
        };
    }
}
