package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible location of a map field; the locations of one field form a singly linked chain
 * through next, walked with hasNext and next.
 */
public class JSGeolocations extends ScriptableObject {
    private double lat;
    private double lng;
    private String address;
    private JSGeolocations next;

    /**
     * Rhino needs a public no-argument constructor to define this class for scripts.
     */
    @SuppressWarnings("unused")
    public JSGeolocations() {
    }

    public JSGeolocations(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    /**
     * Returns this so a chain can be built in one expression; passing null ends the chain.
     */
    public JSGeolocations setNext(JSGeolocations next) {
        this.next = next;
        return this;
    }

    @JSGetter
    public Boolean hasNext() {
        return next != null;
    }

    @JSGetter
    public JSGeolocations next() {
        return next;
    }

    @JSGetter
    public Double lat() {
        return lat;
    }

    @JSGetter
    public Double lng() {
        return lng;
    }

    @JSGetter
    public String address() {
        return address;
    }

    @Override
    public String getClassName() {
        // Scripts see the class as JSGeolocation, without the final s.
        return "JSGeolocation";
    }

    @Override
    public String toString() {
        // Without an address the coordinates are shown.
        return address != null ? address : lat + "," + lng;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }
}
