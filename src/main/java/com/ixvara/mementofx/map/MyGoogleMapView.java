/*
 * Map view loading its page from a custom HTML resource, in English with a fixed key, that can
 * reinstall its web engine as the shared JavaScript default.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.GoogleMapView;
import com.dlsc.gmapsfx.javascript.JavascriptRuntime;

public class MyGoogleMapView extends GoogleMapView {
    private static final String GOOGLE_MAP_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    public MyGoogleMapView(){
        super("en", GOOGLE_MAP_KEY);
    }

    @Override
    protected String getHtmlFile(boolean legacy) {
        return "/html/google_map.html";
    }

    public void restoreScriptEngine(){
        JavascriptRuntime.setDefaultWebEngine(webengine);
    }
}
