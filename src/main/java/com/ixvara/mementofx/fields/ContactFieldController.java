/*
 * Handles contact values kept as URIs whose authority matches ContactObject.AUTHORITY. Each URI is
 * wrapped in a ContactObject, and GenericUrl fills its name, phone and email fields from the query
 * parameters n, p and e. Card views show the name and a clickable phone link. Scripts receive the
 * contacts as a chain of JSContacts objects, starting from the first one.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.ui.table.ContactTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ContactFieldController extends ObjectFieldControllerBase<ContactFieldController.ContactObject> {
    @Override
    public String getTitle() {
        return "field.type.contact";
    }

    @Override
    protected ContactObject getURIObject(URI uri) {
        // Returns null for any URI with a different authority.
        return isContactUri(uri)  ? new ContactObject(uri) : null;
    }

    @Override
    protected Node createObjectViewNode(EntryField field, ContactObject obj, Pane parent) {
        Label title = new Label(obj.name);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);

        // HyperlinkLabel turns the bracketed text into a link, so the whole phone number is
        // clickable.
        HyperlinkLabel phone = new HyperlinkLabel("["+obj.phone+"]");
        phone.setStyle("-fx-font-size:12;");

        // The dialled number is obj.phone, the same number shown in the label.
        phone.setOnAction(event -> URIUtils.openURI("tel:" + obj.phone));

        VBox vbox = new VBox(title, phone);

        return vbox;
    }

    @Override
    protected URI getObjectURI(ContactObject obj) {
        return obj.toURI();
    }

    @Override
    protected ObjectsTableCell<Entry, ContactObject> createTableCell(FieldTemplate field) {
        return new ContactTableCell<>((entry, contactObject, anchor) -> {
        });
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        return null;
    }

    @Override
    public String getCode() {
        return "ft_contact";
    }

    private boolean isContactUri(URI uri) {
        // StringUtils.equals is null-safe, so a URI with no authority simply fails the check.
        return StringUtils.equals(uri.getAuthority(), ContactObject.AUTHORITY);
    }

    public static class ContactObject extends GenericUrl implements ITitledObject {

        public static final String AUTHORITY = "com.ixvara.droidbase.people";

        @Key("n")
        String name;

        @Key("p")
        String phone;

        @Key("e")
        String email;

        /**
         * Parsing the URI in the GenericUrl constructor fills name, phone and email.
         */
        public ContactObject(URI uri) {
            super(uri);
        }

        @Override
        public String getTitle() {
            return name;
        }
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope){
        // Each contact becomes a JSContacts with the scope's prototype and parent set, so scripts
        // can use it as a normal scope object.
        List<JSContacts> jsContacts = getObjects(field).stream().
                map(c -> new JSContacts(c.name, c.phone, c.email)).
                peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope)).
                collect(Collectors.toList());

        // chain the contacts so scripts can walk them one by one
        for (int i=0; i<jsContacts.size()-1; i++){
            // Element i points to element i+1: with three contacts 0 links to 1 and 1 links to 2,
            // and the last is left unlinked. With zero contacts the loop bound is -1 and nothing
            // runs.
            jsContacts.get(i).setNext(jsContacts.get(i+1));
        }
        // Scripts get the head of the chain, or null when the field has no contacts.
        return jsContacts.size() > 0 ? jsContacts.get(0) : null;
    }
}
