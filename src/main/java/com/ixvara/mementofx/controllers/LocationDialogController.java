/*
 * Lets the user pick places on an embedded map and keeps the markers in an observable list. A map
 * click or a chosen search suggestion drops a draggable marker, and a right-click on a marker
 * removes it. Each marker's title is filled in by reverse geocoding when it is created and again
 * after every drag. onClose shuts down the geocoding context, disposes the search binding and
 * copies the camera into static fields, so the next map created by createMapOptions opens where
 * this one was left.
 */
package com.ixvara.mementofx.controllers;

import com.dlsc.gmapsfx.javascript.event.GFXEventHandler;
import com.dlsc.gmapsfx.javascript.event.UIEventHandler;
import com.dlsc.gmapsfx.javascript.event.UIEventType;
import com.dlsc.gmapsfx.javascript.object.GoogleMap;
import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.MapOptions;
import com.dlsc.gmapsfx.javascript.object.MapTypeIdEnum;
import com.dlsc.gmapsfx.javascript.object.Marker;
import com.dlsc.gmapsfx.javascript.object.MarkerOptions;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import netscape.javascript.JSObject;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;

public class LocationDialogController extends BorderPane implements Initializable{
    /**
     * Static, so the value is shared by all instances; saveDefaultCameraPosition writes it and
     * createMapOptions reads it.
     */
    public static LatLng defaultCenter = new LatLng(35.76172, -38.043604);
    public static int defaultZoom = 3;

    public MyGoogleMapView mapView;
    public CustomTextField search;

    private GoogleMap map;
    private GeoApiContext geoApiContext;
    /**
     * Set by the map-ready listener; search completions move the map only once this is true and
     * map is non-null.
     */
    private boolean mapReady;
    private AutoCompletionTextBinding2<GeocodingResult> binding;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The map object exists only after this listener fires, so map stays null until then.
        mapView.addMapInitializedListener(() -> {
            // Every callback here that touches the map calls restoreScriptEngine before its first
            // map call.
            mapView.restoreScriptEngine();

            map = mapView.createMap(createMapOptions());
            map.addUIEventHandler(UIEventType.click, jsObject -> {
                mapView.restoreScriptEngine();
                // The click event's latLng member is wrapped as a LatLong and turned into a new
                // marker.
                LatLong latLng = new LatLong((JSObject) jsObject.getMember("latLng"));
                addMarker(latLng);
            });
        });

        mapView.addMapReadyListener(() -> {
            mapReady = true;
        });

        // One context per controller serves both the search suggestions and the reverse geocoding
        // of markers.
        geoApiContext = GoogleGeoHelper.createGeoApiContext();

        optionSearchTextField();
    }

    /**
     * Each step is guarded or returns early, so closing before the map was created still works.
     */
    public void onClose(){
        if (geoApiContext != null) {
            geoApiContext.shutdown();
        }

        if (binding != null) {
            binding.dispose();
        }

        saveDefaultCameraPosition();
    }

    public void optionSearchTextField() {
        // Suggestions come from SearchByAddressProvider, and each result is shown and completed as
        // its formattedAddress.
        binding = new AutoCompletionTextBinding2<>(search, new SearchByAddressProvider(),
                TextUtils.creteStringConverter(geocodingResult -> geocodingResult.formattedAddress));

        // Keeps the suggestion popup as wide as the search field.
        binding.getAutoCompletionPopup().prefWidthProperty().bind(search.widthProperty());

        // Small spinner, hidden at first, placed inside the right edge of the field and handed to
        // the binding.
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(16, 16);
        progress.setPadding(new Insets(0, 5, 0, 0));
        progress.setVisible(false);

        search.setRight(progress);
        binding.setProgressIndicator(progress);

        // A chosen result gets a marker, becomes the map center and sets zoom 16.
        binding.setOnAutoCompleted(event -> {
            if (map != null & mapReady) {
                mapView.restoreScriptEngine();
                LatLong loc = new LatLong(event.getCompletion().geometry.location.lat,
                        event.getCompletion().geometry.location.lng);
                addMarker(loc);
                map.setCenter(loc);
                map.setZoom(16);
            }
        });
    }

    /**
     * Markers currently on the map, in creation order; addMarker adds to it and a marker's
     * right-click removes from it.
     */
    private ObservableList<Marker2> selected = FXCollections.observableArrayList();

    /**
     * Registers a right-click handler that removes the marker from both the map and the list. Also
     * asks for a title now and again after each dragend.
     */
    private void addMarker(LatLong latLong){
        MarkerOptions2 markerOptions = new MarkerOptions2();
        markerOptions.position(latLong);
        markerOptions.setDraggable(true);

        Marker2 marker = new Marker2(markerOptions);
        map.addMarker(marker);
        selected.add(marker);
        map.addUIEventHandler(marker, UIEventType.rightclick, jsObject -> {
            mapView.restoreScriptEngine();
            map.removeMarker(marker);
            selected.remove(marker);
        });
        obtainAddress(latLong, marker);

        addMapDragendListener(marker, jsObject -> {
            obtainAddress(marker.getPosition(), marker);
        });
    }

    /**
     * The request is asynchronous and its callback is not run on the FX thread, so the title is
     * set through Platform.runLater. Only the first result is used; an empty result or a failure
     * leaves the title as it was.
     */
    private void obtainAddress(LatLong latLong, Marker2 marker){
        GeocodingApi.newRequest(geoApiContext)
                .latlng(new LatLng(latLong.getLatitude(), latLong.getLongitude())).setCallback(new PendingResult.Callback<GeocodingResult[]>() {
            @Override
            public void onResult(GeocodingResult[] result) {
                if (result.length > 0) {
                    Platform.runLater(() -> {
                        mapView.restoreScriptEngine();
                        marker.setTitle(result[0].formattedAddress);
                    });
                }
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    public ObservableList<Marker2> getSelected() {
        return selected;
    }

    /**
     * On first use the camera starts at 35.76172, -38.043604 with zoom 3; later maps start from
     * whatever saveDefaultCameraPosition stored.
     */
    private MapOptions createMapOptions() {
        GoogleMapOptions mapOptions = new GoogleMapOptions();

        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(true)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .center(new LatLong(defaultCenter.lat, defaultCenter.lng))
                .zoom(defaultZoom);

        return mapOptions;
    }

    /**
     * Called by the binding with the text typed so far; the forward geocoding request is awaited
     * in this call and its array returned as a list.
     */
    private class SearchByAddressProvider implements
            Callback<AutoCompletionBinding.ISuggestionRequest, Collection<GeocodingResult>> {
        @Override
        public Collection<GeocodingResult> call(AutoCompletionBinding.ISuggestionRequest param) {
            return Arrays.asList(GeocodingApi.newRequest(geoApiContext).address(param.getUserText())
                    .awaitIgnoreError());
        }
    }

    public static class MarkerOptions2 extends MarkerOptions{
        /**
         * Sets the draggable property on the underlying options and returns this for chaining.
         */
        public MarkerOptions2 setDraggable(Boolean draggable){
            this.setProperty("draggable", draggable);
            return this;
        }
    }

    public static class Marker2 extends Marker{
        public Marker2(MarkerOptions markerOptions) {
            super(markerOptions);
        }

        /**
         * Reads the marker's current position from its script object; used after a drag, when the
         * original position is stale.
         */
        public LatLong getPosition(){
            return invokeJavascriptReturnValue("getPosition", LatLong.class);
        }

        /**
         * Builds a script that listens for the named event on this marker's script variable and
         * forwards it to document.jsHandlers.handleUIEvent under handlerKey, then runs it in the
         * map's runtime.
         */
        public void addListener(String event, String handlerKey){
            String mcall = "google.maps.event.addListener(" + this.getVariableName() + ", '" + event + "', "
                    + "function(event) {document.jsHandlers.handleUIEvent('" + handlerKey + "', event);});";
            this.runtime.execute(mcall);
        }
    }

    private void addMapDragendListener(Marker2 marker, UIEventHandler h) {
        marker.addListener("dragend", registerMapEventHandler(h));
    }

    /**
     * Uses reflection to call the map's non-public registerEventHandler, which returns the key
     * string that the script side passes back to reach h. Returns null if the lookup or the call
     * throws.
     */
    private String registerMapEventHandler(UIEventHandler h) {
        try {
            java.lang.reflect.Method method = map.getClass().
                    getDeclaredMethod("registerEventHandler", new Class[]{GFXEventHandler.class});
            method.setAccessible(true);
            GFXEventHandler eh = h;
            String id = (String) method.invoke(map, eh);
            return id;
        } catch (Exception ex) {
            //ignore
        }
        return null;
    }

    /**
     * Does nothing if the map was never created; otherwise copies the current center and zoom into
     * the static defaults.
     */
    public void saveDefaultCameraPosition(){
        if (map == null) {
            return;
        }
        defaultCenter = new LatLng(map.getCenter().getLatitude(), map.getCenter().getLongitude());
        defaultZoom = map.getZoom();
    }
}
