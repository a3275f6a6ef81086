/*
 * Base for field types whose value is a list of URIs, stored as newline-separated text in the
 * field content. Reading parses each line into a URI and skips lines that fail to parse; both the
 * card view and the card editor then build one node per URI through abstract subclass hooks. The
 * editor keeps its item nodes in a pane with id child_container, and each node carries its URI as
 * user data. Saving reads those URIs back in order, rewrites files the field knows as remote into
 * cloud URIs, and passes the set of still-referenced paths on to the field's remote-file cleanup.
 * The maxObjects template option hides the add control once that many items exist.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public abstract class FieldControllerURIBase extends FieldControllerBase {
	private static final Logger log = Logger.getLogger(FieldControllerURIBase.class.getName());

	@Override
	public boolean isEmptyValue(EntryField field) {
		// Null or empty string content counts as empty.
		return StringUtils.isEmpty(field.getContent().getStringContent());
	}

	public List<URI> getListURI(EntryField field){
		List<URI> result = new ArrayList<>();
		// Empty content returns an empty, modifiable list and parses nothing.
		if(isEmptyValue(field)) return result;

		String[] parts = getUriFromContent(field);
		for (String strURI : parts) {
			try {
				// A line such as "a b" contains a space, so URI.create throws
				// IllegalArgumentException; that line is logged and left out while the other lines
				// are kept.
				URI uri = parseStringUri(strURI);
				result.add(uri);
			}catch (Exception e1){
				log.log(Level.WARNING, "Can't parse uri from string :" + strURI, e1);
			}
		}

		return result;
	}

	protected String[] getUriFromContent(EntryField field) {
		return field.getContent().getStringContent().split("\n");

	}

	protected void saveURI(EntryField field, Stream<URI> uris) {
		// Each URI whose path matches one of the field's remote files is stored in cloud form; any
		// other URI is stored as its own string. A null stream sets the content to null.
		field.getContent().setStringContent(uris != null ? uris.map(u -> {
			FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(u.getPath());
			return rf == null ? u.toString() : new CloudURL(rf).toString();
		}).collect(Collectors.joining("\n")) : null);
		// Must run after the content is written, because getListURI re-reads the new content.
		// Cloud URIs contribute the path from their p parameter, and other URIs contribute their
		// plain path.
		field.clearRemoteFiles(getListURI(field).stream().map(uri -> isCloudUri(uri) ? new CloudURL(uri).path : uri.getPath()).collect(Collectors.toSet()));

	}

	protected URI parseStringUri(String strURI) {
		return URI.create(strURI);
	}

	protected String getStringValue(URI uri) {
		return uri.getPath();
	}

	@Override
	public String getStringValue(EntryField field) {
		// URI.getPath returns null for opaque URIs such as "mailto:x", so those are filtered out
		// before joining with ", ".
		return getListURI(field).stream().map(this::getStringValue).filter(Objects::nonNull).collect(Collectors.joining(", "));
	}

	@Override
	public Node createCardView(EntryField field, Pane parent) {
		// The counter advances for every URI, including ones whose node comes back null, so each
		// index matches the URI's position in the stored list rather than its position in the
		// pane.
		AtomicInteger index = new AtomicInteger();
		Pane pane = createCardViewPane(field);
		pane.getChildren().addAll(getListURI(field).stream().map(t -> createCardViewNode(field, t, parent, index.getAndIncrement())).filter(Objects::nonNull).toArray(Node[]::new));
		return pane;
	}

	protected Pane createCardViewPane(EntryField field) {
		return new VBox(5);
	}

	protected abstract Node createCardViewNode(EntryField field, URI uri, Pane parent, int index);

	@Override
	public Node createCardEdit(EntryField field, Pane parent) {
		Pane childPane = createCardEditChildContainer(field);
		AtomicInteger index = new AtomicInteger();
		return createCardEdit(field, childPane,
				getListURI(field).stream().map(t -> createCardEditNode(field, t, childPane, index.getAndIncrement())).filter(Objects::nonNull).
						collect(Collectors.toList()));

	}

	protected Node createCardEdit(EntryField field, Pane childPane, List<Node> nodes) {
		// The existing item nodes go into the child container first, and the subclass's add
		// control is placed below it.
		getChildContainerNodes(childPane).addAll(nodes);
		VBox container = new VBox(5);
		container.getChildren().add(childPane);

		Node cardEditNewNode = createCardEditNewNode(field, container);
		if(cardEditNewNode != null) {
			container.getChildren().add(cardEditNewNode);
			applyMaxValuesCountLimit(childPane, cardEditNewNode, field.getTemplate());
		}

		return container;
	}

	protected void applyMaxValuesCountLimit(Pane childPane, Node button, FieldTemplate template) {
		int maxValues = getMaxValuesCount(template);
		// Integer.MAX_VALUE means no limit, so no binding is made.
		if (maxValues != Integer.MAX_VALUE) {
			// With maxObjects 3, the button is visible while there are 0 to 2 items and hidden at
			// 3. Binding managed to visible removes it from layout while it is hidden.
			button.visibleProperty().bind(Bindings.size(childPane.getChildren()).lessThan(maxValues));
			button.managedProperty().bind(button.visibleProperty());
		}
	}

	@Override
	public boolean bindEditValidator(Node node, BooleanProperty property) {
		// The edit is valid only while the child container holds at least one item node.
		property.bind(Bindings.size(getChildContainerNodes(node)).isNotEqualTo(0));
		return true;
	}

	@Override
	public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
		// Fires the listener on every add, remove or reorder of item nodes, not on edits inside an
		// item.
		getChildContainerNodes(node).addListener((ListChangeListener<Object>) c -> listener.call(field));
	}

	protected abstract Node createCardEditNode(EntryField field, URI uri, Pane childPane, int index);

	protected abstract Node createCardEditNewNode(EntryField field, Pane container);

	protected void deleteCardEditNode(Node editNode, Node childNode) {
		getChildContainerNodes(editNode).remove(childNode);
	}

	protected Pane findChildContainer(Node editNode) {
		// Relies on the id set by createCardEditChildContainer. Lookup matches the node itself or
		// any node below it.
		return (Pane)editNode.lookup("#child_container");
	}

	protected ObservableList<Node> getChildContainerNodes(Node editNode){
		return getChildContainerNodes(findChildContainer(editNode));
	}

	protected ObservableList<Node> getChildContainerNodes(Pane childContainer){
		return childContainer.getChildren();
	}

	@Override
	public void saveCardEdit(Node node, EntryField field) {
		super.saveCardEdit(node, field);
		Pane childContainer = findChildContainer(node);
		// If no child container is found, null is passed and saveURI clears the stored content.
		saveURI(field, childContainer != null ? getCurrentEditUriStream(childContainer).map(uri->customizeURIForSave(field, uri)) : null);
	}

	protected Stream<URI> getCurrentEditUriStream(Pane childContainer) {
		// Expects every child node's user data to hold its URI. createCardEditNode implementations
		// must set it, or this cast fails.
		return getChildContainerNodes(childContainer).stream().map(n -> (URI)n.getUserData());
	}

	public URI customizeURIForSave(EntryField field, URI uri) {
		return uri;
	}

	/**
	 * Marked final so the id and width rules always apply; subclasses change the pane type through
	 * createCardEditChildContainerInt.
	 */
	protected final Pane createCardEditChildContainer(EntryField field) {
		Pane pane = createCardEditChildContainerInt(field);
		setEditWidth(field, pane);
		pane.setId("child_container");
		return pane;
	}

	protected Pane createCardEditChildContainerInt(EntryField field) {
		return new VBox(5);
	}

	/**
	 * A URL with scheme cloud whose query parameters u, p, b, h, s and l are bound to the fields
	 * below through google-http-client's Key annotation. Parsing a stored URI fills those fields,
	 * and the builder constructors set them as parameters.
	 */
	public static class CloudURL extends GenericUrl {

		@Key("u")
		long uid;

		@Key("p")
		String  path;

		@Key("b")
		String blobKey;

		@Key("h")
		String hash;

		@Key("s")
		String servingURL;

		@Key("l")
		long size;

		public CloudURL(URI uri) {
			super(uri);
		}

		public CloudURL(String path, long id) {
			super(URI.create("cloud://blob?"));
			set("u", id);
			set("p", path);
		}

		public CloudURL(FieldValueModel3.RemoteFileModel3 remoteFile) {
			super(URI.create("cloud://blob?"));
			set("u", remoteFile.mUID);
			set("l", remoteFile.mSize);
			set("p", remoteFile.mPath);
			// Hash, blob key and serving URL are added only when present; uid, size and path are
			// always set.
			if(remoteFile.mHash != null) {
				set("h", remoteFile.mHash);
			}

			if(remoteFile.mBlobKey != null) {
				set("b", remoteFile.mBlobKey);
			}

			if(remoteFile.mServingURL != null) set("s", remoteFile.mServingURL);
		}

		public String getBlobURL(String libUUID) {
			if(blobKey != null) {
				// A blob key, when present, identifies the file on its own.
				return MementoAPI.GET.getMementoCloudBlobURL() + "?" + "blob=" + blobKey;
			} else {
				// Otherwise the file is addressed by uid and library. The library UUID is
				// Base64-encoded from its platform-charset bytes, prefixed with base64, and
				// form-escaped.
				return MementoAPI.GET.getMementoCloudBlobURL() + "?uid=" + uid + "&lib=base64" + UrlEscapers.urlFormParameterEscaper().escape(Base64.getEncoder().encodeToString(libUUID.getBytes()));
			}
		}

		public String getURL(String sizePattern, String libUUID){
			File file = new File(path);
			// A copy at the stored path on local disk takes priority over any remote address.
			if(file.exists()){
				return file.getPath();
			} else if(servingURL != null && sizePattern != null) {
				// A sizePattern of "200" gives the serving URL followed by "=s200".
				return servingURL + "=s" + sizePattern;
			} else {
				return getBlobURL(libUUID);
			}
		}


		public long getSize() {
			return size;
		}
	}

	protected boolean isCloudUri(URI uri) {
		// A null scheme gives false instead of throwing.
		return StringUtils.equals(uri.getScheme(), "cloud");
	}

	protected void addContextMenu(Pane parent, Node editNode) {
		ContextMenu contextMenu = createEditContextMenu(parent, editNode);
		editNode.setOnContextMenuRequested(e-> contextMenu.show(editNode, e.getScreenX(), e.getScreenY()));
	}

	protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
		ContextMenu contextMenu = new ContextMenu();
		MenuItem deleteItem = new MenuItem(CommonStrings.getString("delete"));
		// parent must contain the child container, because deletion looks it up from there.
		deleteItem.setOnAction(event -> FieldControllerURIBase.this.deleteCardEditNode(parent, editNode));
		contextMenu.getItems().add(deleteItem);
		return contextMenu;
	}

	@Override
	public FieldUsage[] listRoles() {
		// Same as the base roles without USAGE_IN_STATUS.
		return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT};
	}

	@Override
	public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
		// Required is always offered; unique and read-only are added only when this type allows
		// them.
		FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder().addRequired(template);
		if(isCanBeUnique()) propertiesBuilder.addUnique(template);
		if(isCanBeReadonly()) propertiesBuilder.addReadonly(template);
		return propertiesBuilder.build();
	}

	protected URI getCloudUri(EntryField field, URI uri) {
		FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
		// Returns null when the field has no remote file whose path matches the URI's path.
		return rf != null ? new CloudURL(rf).toURI() : null;
	}

	public static class URIBaseFieldJsonOptionsBase extends FieldJsonOptionBase {
		/**
		 * Integer.MAX_VALUE means unlimited. Gson uses the no-argument constructor, so options
		 * JSON that lacks maxObjects keeps this default.
		 */
		public int maxObjects = Integer.MAX_VALUE;

		public URIBaseFieldJsonOptionsBase(){}

		public URIBaseFieldJsonOptionsBase setMaxObjects(int maxObjects) {
			this.maxObjects = maxObjects;
			return this;
		}

	}

	@Override
	public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
		return URIBaseFieldJsonOptionsBase.class;
	}

	protected int getMaxValuesCount(FieldTemplate template) {
		return getURIBaseFieldJsonOptions(template).maxObjects;
	}

	protected URIBaseFieldJsonOptionsBase getURIBaseFieldJsonOptions(FieldTemplate template) {
		// The cast holds only while getJsonOptionsClass returns this class or a subclass of it.
		return (URIBaseFieldJsonOptionsBase) getJsonOptions(template);
	}

}
