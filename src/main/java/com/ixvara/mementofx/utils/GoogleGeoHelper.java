/*
 * Builds a new Google Maps GeoApiContext on each call, using the API key string given in code.
 */
package com.ixvara.mementofx.utils;

import com.google.maps.GeoApiContext;

public class GoogleGeoHelper {

    public static GeoApiContext createGeoApiContext(){
        return new GeoApiContext.Builder().apiKey("YOUR_GOOGLE_API_KEY").build();
    }
}
