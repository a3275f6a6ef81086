/*
 * Mirrors a JavaScript bounds object, counting extend calls so emptiness is known in Java, and
 * reads its center back.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.LatLongBounds;

import netscape.javascript.JSObject;

public class GoogleLatLongBounds extends LatLongBounds {
    private int countPoints;

    @Override
    public void extend(LatLong latLong) {
        invokeJavascript("extend", latLong);
        countPoints++;
    }

    /**
     * Counts only calls to this extend; zero means none yet.
     */
    public boolean isEmpty() {
        return countPoints == 0;
    }

    public int getCountPoints() {
        return countPoints;
    }

    public LatLong getCenter() {
        return new LatLong((JSObject) invokeJavascript("getCenter") );
    }
}
