/*
 * Map options that hide the fullscreen control and stop double-click zooming, set once in the
 * constructor.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.javascript.object.MapOptions;

public class GoogleMapOptions extends MapOptions {

    public GoogleMapOptions(){
        setProperty("fullscreenControl", Boolean.FALSE);
        setProperty("disableDoubleClickZoom", Boolean.TRUE);
    }
}
