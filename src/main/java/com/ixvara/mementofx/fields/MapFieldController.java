/*
 * Handles a location field whose values are points, each stored as a content URI that carries
 * latitude, longitude, a source number and an optional escaped address. MapObject converts between
 * that URI, "lat,lng" text and map markers. The card view switches between a list of points and an
 * embedded map; editing opens a location dialog. The dialog can also copy the addresses into a
 * chosen text field of the same library. The field's options are kept as JSON in the template
 * content. A point whose address is the "%obtain%" placeholder gets its address filled in by
 * reverse geocoding in the background.
 */
package com.ixvara.mementofx.fields;

import com.dlsc.gmapsfx.GoogleMapView;
import com.dlsc.gmapsfx.javascript.event.UIEventType;
import com.dlsc.gmapsfx.javascript.object.GoogleMap;
import com.dlsc.gmapsfx.javascript.object.InfoWindow;
import com.dlsc.gmapsfx.javascript.object.InfoWindowOptions;
import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.MapOptions;
import com.dlsc.gmapsfx.javascript.object.MapTypeIdEnum;
import com.dlsc.gmapsfx.javascript.object.Marker;
import com.dlsc.gmapsfx.javascript.object.MarkerOptions;
import com.google.common.net.UrlEscapers;
import com.google.gson.annotations.SerializedName;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MapFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.MapFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LocationDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.map.GoogleLatLongBounds;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.MapTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import netscape.javascript.JSObject;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.SegmentedButton;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class MapFieldController extends ObjectFieldControllerBase<MapFieldController.MapObject> implements IImportedField {
    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.location";
    }

    @Override
    protected MapObject getURIObject(URI uri) {
        // Only URIs with the map authority are turned into objects, so any other URI gives null.
        // fromUri also returns null when the path cannot be parsed.
        return uri != null && isMapUri(uri) ? MapObject.fromUri(uri) : null;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected URI parseStringUri(String strURI) {
        // Empty input gives null. Text that holds the authority is left to the base parser.
        // Anything else is read as bare coordinates.
        if (StringUtils.isEmpty(strURI)) {
            return null;
        }

        if (strURI.contains("com.ixvara.droidbase.map")) {
            return super.parseStringUri(strURI);
        }

        MapObject mapObject = null;
        if (strURI.contains(",")) {
            mapObject = MapObject.fromLatLng(strURI, ",");
        } else if (strURI.contains(":")) {
            mapObject = MapObject.fromLatLng(strURI, ":");
        }
        return mapObject != null ? mapObject.toURI() : null;
    }

    @Override
    public String getStringValue(EntryField field) {
        // When a separate text field already holds the address, only coordinates are shown so the
        // address does not appear twice. Newlines inside a title are flattened so that each object
        // takes exactly one line of the joined result.
        boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;

        return getObjects(field)
                .stream()
                .map(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle())
                .map(s -> s.replaceAll("\n", " "))
                .collect(Collectors.joining("\n"));
    }

    @Override
    protected Node createObjectViewNode(EntryField field, MapObject obj, Pane parent) {
        Label title = new Label(obj.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        if (getMapFieldOptions(field.getTemplate()).addressFieldIndex >= 0) {
            //hide field if address fill by borrow address field
            title.setVisible(false);
            // Unmanaging the label as well as hiding it keeps it from taking space in the VBox
            // layout.
            title.setManaged(false);
        }

        HyperlinkLabel latlngLabel = new HyperlinkLabel("[" + obj.getFormattedLatLng() + "]");
        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setOnAction(event -> openInBrowser(obj));

        return new VBox(title, latlngLabel);
    }

    /**
     * The same formatted coordinates, for example "55.7500000, 37.6200000", are URL-encoded and
     * used both as the map centre (ll) and as the search query (q).
     */
    private void openInBrowser(MapObject obj) {
        URIUtils.openURI("https://maps.google.com/maps?ll=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng()) +
                "&q=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng()));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        final ToggleButton list = new ToggleButton(CommonStrings.getString("locations"));
        list.getStyleClass().add("first");
        list.setMinWidth(100);
        final ToggleButton map = new ToggleButton(CommonStrings.getString("map"));
        map.getStyleClass().add("last");
        map.setMinWidth(100);
        SegmentedButton segmentButtons = new SegmentedButton(list, map);

        VBox vbox = new VBox(3, segmentButtons);
        // The VBox always has the buttons as child 0. Child 1 is the current view, so it is
        // removed before the newly chosen view is added. If the toggle is cleared (newValue null),
        // child 1 is removed and nothing replaces it.
        segmentButtons.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (vbox.getChildren().size() > 1) {
                vbox.getChildren().remove(1);
            }

            if (newValue == list) {
                vbox.getChildren().add(super.createCardView(field, parent));
            } else if (newValue == map) {
                vbox.getChildren().add(createGoogleMapView(field, parent));
            }

        });
        // This is selected after the listener is registered so that the listener fires and builds
        // the initial list view. Selecting it first would leave the card showing only the buttons.
        list.setSelected(true);

        return vbox;
    }

    private GoogleMapView createGoogleMapView(EntryField field, Pane parent) {
        return createGoogleMapView(() -> getObjects(field), parent);
    }

    /**
     * The supplier is called only once the map is initialized, so the objects are read at display
     * time rather than at construction time.
     */
    private GoogleMapView createGoogleMapView(Supplier<List<MapObject>> objectSupplier, Pane parent) {
        int size = 300;
        MyGoogleMapView mapView = new MyGoogleMapView();
        mapView.setMaxSize(size, size);
        mapView.prefWidth(size);
        mapView.prefHeight(size);
        // The map is capped at 300 pixels and is also never wider than its parent.
        mapView.maxWidthProperty().bind(parent.widthProperty());

        mapView.addMapInitializedListener(() -> {
                    mapView.restoreScriptEngine();
                    List<MapObject> objects = objectSupplier.get();

                    GoogleLatLongBounds latLongBounds = new GoogleLatLongBounds();
                    LatLong center = null;
                    // With several points the map is centred on their bounding box. With one point
                    // it is centred on that point. With none, center stays null and the map gets
                    // no explicit centre.
                    if (objects.size() > 1) {
                        objects.forEach(o -> latLongBounds.extend(o.getLatLong()));
                        center = latLongBounds.getCenter();
                    } else if (objects.size() == 1) {
                        center = objects.get(0).getLatLong();
                    }

                    // Markers and fitBounds need a ready map, so they are deferred to this
                    // listener. fitBounds is applied only for more than one point, because a
                    // single point keeps the zoom 12 set in createMapOptions.
                    mapView.addMapReadyListener(() -> {
                        mapView.restoreScriptEngine();
                        objects.stream().forEach(mapObject -> addMarker(mapView.getMap(), mapObject));
                        if (objects.size() > 1) {
                            mapView.getMap().fitBounds(latLongBounds);
                        }
                    });

                    MapOptions options = createMapOptions(center);
                    mapView.createMap(options);
                });

        return mapView;
    }

    private void addMarker(GoogleMap map, MapObject mapObject) {
        Marker marker = mapObject.createMarker();
        map.addMarker(marker);
        // Clicking a marker zooms to level 15, centres the map on the point and opens a new info
        // window showing the address.
        map.addUIEventHandler(marker, UIEventType.click, (JSObject obj) -> {
            map.setZoom(15);
            map.setCenter(mapObject.getLatLong());
            openInfoWindow(map, mapObject, marker);
        });
    }

    private void openInfoWindow(GoogleMap map, MapObject mapObject, Marker marker) {
        InfoWindowOptions infoWindowOptions = new InfoWindowOptions();
        infoWindowOptions.content(mapObject.address);

        InfoWindow infoWindow = new InfoWindow(infoWindowOptions);
        infoWindow.open(map, marker);
    }

    /**
     * Most controls are turned off, and only the scale control is kept. Zoom 12 is the starting
     * level; fitBounds may change it later.
     */
    private MapOptions createMapOptions(LatLong center) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(false)
                .scaleControl(true)
                .streetViewControl(false).zoomControl(false)
                .zoom(12.0);

        // A null center is skipped, which covers the case with no points.
        if (center != null) {
            mapOptions.center(center);
        }

        return mapOptions;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, final Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        selectButton.setOnAction(event -> openSelectLocationDialog(field, parent));
        return selectButton;
    }

    /**
     * Each chosen location is appended as an edit node, using the current child count as its
     * index. When an address field is configured, that field is rebuilt from all edited objects
     * after each addition, so it ends up with every address.
     */
    private void openSelectLocationDialog(EntryField field, Pane parent) {
        List<MapObject> result = openSelectLocationDialog(field.getTemplate().getTitle(), parent);

        Pane childPane = findChildContainer(parent);
        result.forEach(m -> {
            childPane.getChildren().add(createCardEditNode(field, m.toURI(), childPane, childPane.getChildren().size()));

            int addressFieldIndex = getMapFieldOptions(field.getTemplate()).addressFieldIndex;
            if (addressFieldIndex >= 0) {
                updateAddressFieldValue(parent, field.getTemplate().getLibUUID(), addressFieldIndex);
            }
        });
    }

    @NotNull
    private List<MapObject> openSelectLocationDialog(String title, Node parent) {
        LocationDialog dialog = new LocationDialog();
        dialog.setTitle(title);
        dialog.initOwner(parent.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.showAndWait();
        List<MapObject> result = dialog.getResult();

        return ListUtils.emptyIfNull(result);
    }

    /**
     * Nothing happens unless the configured index resolves to a field with a StringFieldController
     * and that field has a node in the edit layout. The node is then cast to a text input, and the
     * addresses are written separated by a blank line.
     */
    private void updateAddressFieldValue(Pane parent, String libUUID, int addressFieldIndex) {
        FieldTemplate field = ModelUtils.getFieldByIndex(libUUID, addressFieldIndex);
        if (field != null && field.getController() instanceof StringFieldController) {
            Node fieldNode = getEditEntryLayoutBuilder(parent).getFieldNode(field.getUuid());
            if (fieldNode != null) {
                TextInputControl textField = (TextInputControl) fieldNode;
                textField.setText(getEditedObjects(parent)
                        .stream().map(m -> m.address)
                        .collect(Collectors.joining("\n\n")));
            }
        }
    }

    @Override
    public String getCode() {
        return "ft_map";
    }

    private boolean isMapUri(URI uri) {
        // Only the authority is compared, and StringUtils.equals treats a null authority as no
        // match.
        return StringUtils.equals(uri.getAuthority(), "com.ixvara.droidbase.map");
    }

    @Override
    public IFieldParser getFieldParser() {
        // Every parsed object is turned into its URI form and saved as the field value.
        return new MapFieldParser((field, mapObjects) ->
                saveURI(field, mapObjects.stream().map(MapObject::toURI)));
    }

    /**
     * A single location value. lat and lng default to 0.0. source is written into and read from
     * the URI but not otherwise used here.
     */
    public static class MapObject implements ITitledObject {
        public static final String AUTHORITY = "com.ixvara.droidbase.map";
        private String address;
        private double lat = 0.0, lng = 0.0;
        private int source = 0;

        public MapObject(LatLong coord, String address) {
            lat = coord.getLatitude();
            lng = coord.getLongitude();
            this.address = address;
        }

        public MapObject(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public MapObject() {
        }

        public String getAddress() {
            return address;
        }

        public URI toURI() {
            StringBuilder strUri = new StringBuilder();
            strUri.append("content://" + AUTHORITY +"/");
            strUri.append(lat).append(",").append(lng).append(",").append(source);
            if (address != null) {
                strUri.append("/").append(UrlEscapers.urlPathSegmentEscaper().escape(address));
            }

            return URI.create(strUri.toString());
        }

        /**
         * getPath returns the decoded path, for example "/55.75,37.62,0/Red Square". Splitting
         * with limit 3 gives "", the coordinate segment and the rest, so any "/" in the address
         * stays in paths[2]. A missing segment or a bad number is logged and gives null.
         */
        public static MapObject fromUri(URI uri) {
            try {
                MapObject map = new MapObject();
                String[] paths = uri.getPath().split("/", 3);

                String[] coordSegments = paths[1].split(",");
                map.lat = Double.parseDouble(coordSegments[0]);
                map.lng = Double.parseDouble(coordSegments[1]);
                map.source = Integer.parseInt(coordSegments[2]);
                if (paths.length > 2) {
                    map.address = paths[2];
                }
                return map;
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse map object uri: " + uri.toString(), e);
            }
            return null;
        }

        /**
         * Parts after the second are ignored and source stays 0. Fewer than two parts give null,
         * and bad numbers throw NumberFormatException to the caller.
         */
        public static MapObject fromLatLng(String str, String deimiter) {
            String[] coords = str.split(deimiter);
            if (coords.length >= 2) {
                MapObject mo = new MapObject();
                mo.lat = Double.parseDouble(coords[0]);
                mo.lng = Double.parseDouble(coords[1]);
                return mo;
            }
            return null;
        }

        public String getFormattedLatLng() {
            return getFormattedLatLng(", ");
        }

        /**
         * The exact binary value of each double is rounded half-up to 7 decimals. toPlainString
         * avoids exponent notation, so 55.75 becomes "55.7500000" and 0.0 becomes "0.0000000".
         */
        public String getFormattedLatLng(String delimiter) {
            StringBuilder str = new StringBuilder();

            str.append(new BigDecimal(lat).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString());
            str.append(delimiter);
            str.append(new BigDecimal(lng).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString());
            return  str.toString();
        }

        @Override
        public String getTitle() {
            // Objects without an address are titled by their coordinates, for example "55.7500000,
            // 37.6200000".
            return address != null ? address : getFormattedLatLng();
        }

        public LatLong getLatLong() {
            return new LatLong(lat, lng);
        }

        public Marker createMarker() {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(getLatLong());
            // The marker gets a title only when an address exists.
            if (address != null) {
                markerOptions.title(address);
            }
            return new Marker(markerOptions);
        }
    }

    @Override
    public IFieldExporter getExporter() {
        return new MapFieldExporter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The choices are the library's plain string fields, with a "none" entry inserted at index
        // 0. The current choice is the field whose number equals the stored index, or "none" when
        // nothing matches.
        List<FieldTemplate> templates = getTextFieldsForAddress(controller);

        MapFieldOptions mapFieldOptions = getMapFieldOptions(template);
        int addressFieldIndex = mapFieldOptions.addressFieldIndex;
        FieldTemplate addressField = templates.stream().filter(t -> t.getNumber() == addressFieldIndex).findFirst().orElse(null);

        ObservableList<ITitledObject> addressFieldChoiceItems = FXCollections.observableArrayList(templates);
        addressFieldChoiceItems.add(0, SingleChoiceFieldPropertyItem.noneItem);

        boolean currentLocatoinByDefault = mapFieldOptions.currentByDefault;

        return new FieldPropertiesBuilder().
                add(new SingleChoiceFieldPropertyItem("address_field", ITitledObject.class,
                            addressField != null ? addressField : SingleChoiceFieldPropertyItem.noneItem,
                            af -> setMapAddressField(template, af instanceof FieldTemplate ? (FieldTemplate) af : null),
                            addressFieldChoiceItems,
                            new TitledObjectStringConverter<>())).
                addRequired(template).
                addUnique(template).
                addReadonly(template).
                add("current_location", Boolean.class, currentLocatoinByDefault, b -> setCurrentLocationByDefault(template, b)).
                build();
    }

    private List<FieldTemplate> getTextFieldsForAddress(ILibraryFieldsGetter controller) {
        // The check uses exact class equality, so subclasses of StringFieldController are not
        // offered. updateAddressFieldValue, by contrast, accepts them through instanceof.
        return new ArrayList<>(controller.getFields().stream().filter(t -> t.getController().getClass().equals(StringFieldController.class)).collect(Collectors.toList()));
    }

    private MapFieldOptions getMapFieldOptions(FieldTemplate template) {
        // Empty template content gives defaults: no address field (-1) and no current location by
        // default.
        return StringUtils.isEmpty(template.getContent().getStringContent()) ? new MapFieldOptions() :
                ModelUtils.gson.fromJson(template.getContent().getStringContent(), MapFieldOptions.class);
    }

    /**
     * Each setter reads the whole options object, changes one member and writes it all back, so
     * the other options are kept.
     */
    private void saveMapFieldOptions(FieldTemplate template, MapFieldOptions options) {
        template.getContent().setStringContent(ModelUtils.gson.toJson(options));
    }

    private void setCurrentLocationByDefault(FieldTemplate template, boolean value) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.currentByDefault = value;
        saveMapFieldOptions(template, options);
    }

    private void setMapAddressField(FieldTemplate template, FieldTemplate addressField) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.addressFieldIndex = addressField != null ? addressField.getNumber() : -1;
        saveMapFieldOptions(template, options);
    }

    @SuppressWarnings("unused")
    public static class MapFieldOptions {
        @SerializedName("fast")
        public boolean fast = true;
        /**
         * -1 means no linked address field. Any other value is a field number in the library.
         */
        @SerializedName("address")
        public int addressFieldIndex = -1;
        @SerializedName("current_by_default")
        public boolean currentByDefault = false;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each location becomes a script object bound to the scope's prototype and parent. The
        // objects are then chained through setNext in field order. The head is returned, or null
        // when the field is empty.
        List<JSGeolocations> jsLocations = getObjects(field).stream()
                .map(c -> new JSGeolocations(c.lat, c.lng, c.address))
                .peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope)).collect(Collectors.toList());
        for (int i = 0; i < jsLocations.size() - 1; i++) {
            jsLocations.get(i).setNext(jsLocations.get(i+1));
        }
        return jsLocations.size() > 0 ? jsLocations.get(0) : null;
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Writes raw URIs one per line, which is the same line format that setCardEditValue splits
        // and parses back.
        return (field, options) -> getListURI(field).stream().map(URI::toString).collect(Collectors.joining("\n"));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        // Existing nodes are cleared first. A value that is not a String therefore leaves the
        // field empty.
        childContainerNodes.clear();
        if (value instanceof String) {
            // Each line is parsed on its own, lines that fail to parse are dropped, and each
            // node's index is the child count at the time it is added.
            Stream.of(value.toString().split("\n"))
                    .map(this::parseStringUriOrNull)
                    .filter(Objects::nonNull)
                    .forEach(uri -> childContainerNodes.add(createCardEditNode(field, uri, findChildContainer(node), childContainerNodes.size())));
        }
    }

    /**
     * Only NumberFormatException from malformed coordinates is turned into null; other failures
     * still propagate.
     */
    private URI parseStringUriOrNull(String line) {
        try {
            return parseStringUri(line);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter() {
            @Override
            public Object format(EntryField field, ReportTemplateBase reportTemplate) {
                boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;

                // With no linked address field and a non-empty address, the coordinates and the
                // address go on two lines. Otherwise only the coordinates are shown, because the
                // address lives in the other field.
                return getObjects(field).stream()
                        .map(o -> !haveAddressField && StringUtils.isNotEmpty(o.getAddress()) ? o.getFormattedLatLng() + "\n" + o.getAddress() :
                                        o.getFormattedLatLng())
                        .collect(Collectors.joining("\n"));
            }
        };
    }

    @Override
    protected Node createObjectEditNode(EntryField field, MapObject obj, Pane parent) {
        Node node = super.createObjectEditNode(field, obj, parent);
        // The placeholder address starts an asynchronous lookup. The node returned now still shows
        // "%obtain%" until the lookup replaces it.
        if ("%obtain%".equals(obj.getAddress())) {
            obtainAddressForLocation(field, node, obj);
        }
        return node;
    }

    @Override
    protected URI getObjectURI(MapObject obj) {
        return obj.toURI();
    }

    /**
     * The geocoding callback arrives outside the JavaFX thread, so the object update and node swap
     * are posted with Platform.runLater. Only the first result is used. An empty result or a
     * failure leaves the placeholder in place.
     */
    private void obtainAddressForLocation(EntryField field, final Node node, final MapObject obj) {
        GeoApiContext context = GoogleGeoHelper.createGeoApiContext();

        GeocodingApi.newRequest(context)
                .latlng(new com.google.maps.model.LatLng(obj.getLatLong().getLatitude(), obj.getLatLong().getLongitude()))
                .setCallback(new PendingResult.Callback<GeocodingResult[]>() {
                    @Override
                    public void onResult(GeocodingResult[] result) {
                        if (result.length > 0) {
                            System.out.println(result[0].formattedAddress);
                            Platform.runLater(() -> {
                                obj.address = result[0].formattedAddress;
                                Pane parent = (Pane) node.getParent();
                                Node newNode = createObjectEditNode(field, obj, parent);
                                newNode.setUserData(obj.toURI());
                                addContextMenu(parent, newNode);
                                // The new node takes the old node's position, so the order of
                                // locations is kept. Its user data is the URI rebuilt with the new
                                // address.
                                parent.getChildren().set(parent.getChildren().indexOf(node), newNode);
                            });
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                    }
                });
    }

    @Override
    protected ObjectsTableCell<Entry, MapObject> createTableCell(FieldTemplate field) {
        // The cell text follows the same rule as getStringValue: coordinates when an address field
        // exists, the title otherwise.
        boolean haveAddressField = getMapFieldOptions(field).addressFieldIndex != -1;

        return new MapTableCell<>(
                TextUtils.creteStringConverter(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle()),
                (entry, mapObject, anchor) -> openInPopup(field, mapObject, anchor),
                cell -> openSelectLocationDialog(field.getTitle(), cell.getTableView()));
    }

    private void openInPopup(FieldTemplate template, MapObject mapObject, Node anchor) {
        AnchorPane parent = new AnchorPane();
        parent.setPrefSize(300, 300);
        // With a single-object supplier the map is centred on that point at zoom 12, and no bounds
        // fitting is done.
        parent.getChildren().add(createGoogleMapView(() -> Collections.singletonList(mapObject), parent));

        Label title = new Label(mapObject.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        title.setPadding(new Insets(2, 10, 0, 10));

        HyperlinkLabel latlngLabel = new HyperlinkLabel("[" + mapObject.getFormattedLatLng() + "]");
        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setPadding(new Insets(0, 10, 0, 10));
        latlngLabel.setOnAction(event -> openInBrowser(mapObject));
        PopOver mapPopup = new PopOver(new VBox(2, title, latlngLabel, parent));
        mapPopup.setTitle(template.getTitle());
        mapPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        mapPopup.show(anchor);
    }
}
