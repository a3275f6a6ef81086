/*
 * Shows a library's entries as markers on a Google map embedded in JavaFX, one marker for each
 * location object found in an entry's map-type fields. The map component reports initialization
 * asynchronously. mapInitialized creates the map and registers a ready listener. Markers are built
 * either there or in onLoadEntries, whichever runs once the map is ready and the list of map
 * fields is known. Clicking a marker makes its entry the single selection behind getSelectedEntry
 * and getSelectedEntries, and shows an info window or context menu. Double-clicks open the entry
 * editor, or create a new entry when they land on the empty map.
 */
package com.ixvara.mementofx.controllers.library;

import com.dlsc.gmapsfx.MapComponentInitializedListener;
import com.dlsc.gmapsfx.javascript.event.UIEventType;
import com.dlsc.gmapsfx.javascript.object.GoogleMap;
import com.dlsc.gmapsfx.javascript.object.InfoWindow;
import com.dlsc.gmapsfx.javascript.object.InfoWindowOptions;
import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.MapOptions;
import com.dlsc.gmapsfx.javascript.object.MapTypeIdEnum;
import com.dlsc.gmapsfx.javascript.object.Marker;
import com.dlsc.gmapsfx.javascript.object.MarkerOptions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.map.GoogleLatLongBounds;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EntriesMapView implements IEntriesView, MapComponentInitializedListener {
    private static final Logger log = Logger.getLogger(EntriesMapView.class.getName());

    public static final String GOOGLE_MAP_KEY = "YOUR_GOOGLE_MAP_KEY";
    private GoogleMap map;
    private MyGoogleMapView googleMapView;

    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();

    private ObservableList<Entry> entries;
    private List<String> mapFields;

    private LibraryAccessManager accessManager;
    private LocalLibrary library;
    /**
     * Set once the viewport has been fitted to the markers, so later rebuilds leave the user's pan
     * and zoom alone until onChangeStatusFilter clears it.
     */
    private boolean fitBounds = false;
    private FieldTemplate colorField;
    private ContextMenu contextMenu;
    /**
     * Becomes true inside the map-ready callback; until then onLoadEntries skips building and
     * leaves it to that callback.
     */
    private boolean mapReady;

    public EntriesMapView() {
        googleMapView = new MyGoogleMapView();
        // Registers this object so mapInitialized runs when the web map component finishes
        // loading; the view stays hidden until setVisible(true).
        googleMapView.addMapInitializedListener(this);
        googleMapView.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.accessManager = accessManager;
        this.library = library;
        // Only removals are acted on: each removed entry loses its markers and its place in the
        // selection.
        this.entries.addListener((ListChangeListener<Entry>) c -> {
            while (c.next()){
                c.getRemoved().forEach(this::removeMarkers);
            }
        });
        return googleMapView;
    }

    private void removeMarkers(Entry entry) {
        // Before the map exists no markers have been added, so there is nothing to take off.
        if (map != null){
            map.removeMarkers(markers.get(entry.getUUID()));
        }
        // The single selection is cleared as well, so the view stops reporting an entry that has
        // left the list.
        if (entry.equals(selectedEntry.get())){
            selectedEntry.set(null);
        }
        selectedEntries.remove(entry);
    }

    private MapOptions createMapOptions(){
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .center(new LatLong(	35.761720,-38.043604))
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .zoom(2);

        return mapOptions;

    }

    @Override
    public synchronized void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // Keeps the UUIDs of every field whose controller is a MapFieldController; these are the
        // fields scanned for locations. colorField is the first entry-color field with an
        // IColoredField controller, or null.
        mapFields = fields.values().stream().filter(f -> f.getController() instanceof MapFieldController).map(FieldTemplate::getUuid).collect(Collectors.toList());
        colorField = fields.values().stream().filter(f -> f.isEntryColor() && f.getController() instanceof IColoredField).findFirst().orElse(null);
        this.contextMenu = contextMenu;
        // If the map isn't ready yet, the ready listener registered in mapInitialized picks up the
        // stored mapFields instead.
        if (map != null && mapReady){
            buildMarkers(mapFields);
        }
    }

    private synchronized void buildMarkers(List<String> mapFields) {
        // Called before working on the map, as the marker event handlers also do.
        googleMapView.restoreScriptEngine();
        GoogleLatLongBounds bounds = new GoogleLatLongBounds();
        // Full rebuild: every marker is dropped from the map and from the index, then recreated
        // from the current entries.
        map.clearMarkers();
        markers.clear();
        for (Entry e : entries) {
            for (String fieldUUID : mapFields) {
                EntryField field = e.getField(fieldUUID);
                if (field != null && !field.isEmptyValue()) {
                    ((MapFieldController)field.getController())
                            .getObjects(field)
                            .stream()
                            .peek(mo -> bounds.extend(mo.getLatLong()))
                            .map(mo -> createMarker(e, mo))
                            .peek(m -> markers.put(e.getUUID(), m))
                            .forEach(map::addMarker);
                }
            }
        }
        // Example: two or more points fit the map to their bounds; exactly one point centers on it
        // at zoom 8; zero points leave the view as it is but still set the flag.
        if (!fitBounds){
            if (bounds.getCountPoints() > 1) {
                map.fitBounds(bounds);
            } else if (bounds.getCountPoints() == 1){
                map.setCenter(bounds.getCenter());
                map.setZoom(8);
            }
            fitBounds = true;
        }
    }

    /**
     * Info windows currently open; closeInfoWindows closes and forgets all of them.
     */
    private List<InfoWindow> openedInfoWindow = new ArrayList<>();
    ///entryUUID, marker
    private Multimap<String, Marker> markers = HashMultimap.create();

    private Marker createMarker(Entry entry, MapFieldController.MapObject mapObj) {
        MarkerOptions markerOptions1 = new MarkerOptions();
        markerOptions1.position(mapObj.getLatLong());
        markerOptions1.title(entry.getTitle());
        Marker marker = new Marker( markerOptions1 );
        map.addUIEventHandler(marker, UIEventType.click, (JSObject obj) -> {
            googleMapView.restoreScriptEngine();
            selectMarker(entry);

            // Title, hint and address are HTML-escaped, so markup characters in entry text show as
            // plain text inside the info window.
            String content = "<b>" + StringEscapeUtils.escapeHtml4(entry.getTitle()) + "</b>" + "<br>" + StringEscapeUtils.escapeHtml4(entry.getHint());
            if (StringUtils.isNotEmpty(mapObj.getAddress())){
                content += "<hr>" + StringEscapeUtils.escapeHtml4(mapObj.getAddress());
            }
            InfoWindow infoWindow = new InfoWindow(new InfoWindowOptions().content(content));
            // Earlier info windows are closed first, so a click leaves just this one open.
            closeInfoWindows();
            openInfoWindow(marker, infoWindow);
            map.setCenter(mapObj.getLatLong());
        });

        map.addUIEventHandler(marker, UIEventType.dblclick, (JSObject e) -> {
            // Needs edit rights; the entry opened is whatever getSelectedEntry currently holds.
            if (accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });

        map.addUIEventHandler(marker, UIEventType.rightclick, (JSObject jsObject) -> {
            googleMapView.restoreScriptEngine();
            selectMarker(entry);
            // The event's latLng is turned into a point within the map view, then offset by the
            // view's screen location so the context menu appears at the click on screen.
            LatLong latLng = new LatLong((JSObject)jsObject.getMember("latLng"));
            Point2D point = map.fromLatLngToPoint(latLng);

            Point2D mapViewLocation = UIUtils.getScreenLocation(googleMapView);
            contextMenu.show(googleMapView.getScene().getWindow(), point.getX() + mapViewLocation.getX(), point.getY() + mapViewLocation.getY());
        });
        return marker;
    }

    /**
     * Marker selection is single: the list is cleared and then holds only this entry.
     */
    private void selectMarker(Entry entry) {
        selectedEntry.set(entry);
        selectedEntries.clear();
        selectedEntries.add(entry);
    }

    private void openInfoWindow(Marker marker, InfoWindow infoWindow) {
        infoWindow.open(map, marker);
        openedInfoWindow.add(infoWindow);
    }

    public void closeInfoWindows(){
        openedInfoWindow.forEach(InfoWindow::close);
        openedInfoWindow.clear();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refresh(Entry entry) {

    }

    @Override
    public void select(int index, String entryUUID) {
    }

    @Override
    public void selectAll() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public BooleanProperty visible() {
        return googleMapView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {
        googleMapView.setVisible(visible);
    }

    @Override
    public void mapInitialized() {
        log.info("Google Map has been initialized");
        googleMapView.restoreScriptEngine();
        // Registered before createMap so it is in place when the new map reports ready; it builds
        // markers only if onLoadEntries has already supplied mapFields.
        googleMapView.addMapReadyListener(() -> {
            if (mapFields != null){
                buildMarkers(mapFields);
            }
            mapReady = true;
        });
        map = googleMapView.createMap(createMapOptions());
        // Double-clicking the map itself creates an entry at that point, but only when the library
        // has at least one map field and the user may create entries.
        map.addUIEventHandler(UIEventType.dblclick, (JSObject obj) -> {
            LatLong latLng = new LatLong((JSObject)obj.getMember("latLng"));
            if (mapFields != null && mapFields.size() > 0){
                if (accessManager.canCreate().get()) {
                    createNewEntryByLocation(latLng);
                }
            }
        });
    }

    private void createNewEntryByLocation(LatLong latLng) {
        // The clicked position becomes a map object whose URI is stored as the string content of
        // the first map field; mapFields is non-empty here because the double-click handler checks
        // it.
        MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLng, "%obtain%");
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        entry.getField(mapFields.get(0)).getContent().setStringContent(mapObject.toURI().toString());

        // The new entry is only handed to the editor; it is not added to entries here.
        MementoApp.app.openEditEntry(library, entry);
    }

    @Override
    public void onChangeStatusFilter() {
        // Makes the next buildMarkers fit the viewport again to the markers left after filtering.
        fitBounds = false;
    }
}
