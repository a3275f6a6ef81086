package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.UserFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.UserFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.MaximumObjectsFieldProperty;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.ui.table.UserTableCell;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class UserFieldController extends ObjectFieldControllerBase<UserFieldController.UserObject> implements IImportedField {
    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());


    @Override
    protected UserObject getURIObject(URI uri) {
        return uri != null && isUserUri(uri) && uri.getPath().length() > 0 ? UserObject.fromUri(uri) : null;
    }

    private boolean isUserUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), UserObject.AUTHORITY);
    }

    @Override
    protected Node createObjectViewNode(EntryField field, UserObject obj, Pane parent) {
        return new UserProfileCellView(obj.userProfile, false, false).getListCell();
    }

    @Override
    protected URI getObjectURI(UserObject obj) {
        return obj.toURI();
    }

    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, UserObject> createTableCell(FieldTemplate field) {
        // The second lambda opens the picker for the row under the cell. It excludes the usernames
        // already stored in that row's field, then wraps each picked profile in a `UserObject`.
        return new UserTableCell<com.ixvara.mementofx.db.models.Entry>((o, f, te) -> {
        }, cell -> openSelectUserDialog(field.getLibUUID(), cell,
                getObjects(cell.getTableView().getItems().get(cell.getIndex()).getField(field.getUuid())).stream().map(u -> u.getUsername()).collect(Collectors.toSet()))
                .stream().map(u -> new UserObject(u)).collect(Collectors.toList()));
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        selectButton.setOnAction(event -> openSelectUserDialog(field, parent));
        return selectButton;
    }

    /**
     * Appends one edit node per picked user. The new index is the child count at the time each
     * node is added, so users picked together get consecutive positions after the existing ones.
     */
    private void openSelectUserDialog(EntryField field, Pane parent) {
        List<UserProfileModel3> selectedUsers = openSelectUserDialog(field.getLibUUID(), parent, getCurrentEditUsernames(parent));

        Pane childPane = findChildContainer(parent);
        selectedUsers.forEach(u ->
                childPane.getChildren().add(createCardEditNode(field, new UserObject(u).toURI(), childPane, childPane.getChildren().size())));
    }

    /**
     * The controller is initialised with the library and the excluded usernames before the stage
     * is shown. The selection is read from the controller after `showModalSubStage` returns. A
     * null selection comes back as an empty list, so callers can iterate it without checking.
     */
    public List<UserProfileModel3> openSelectUserDialog(String libUUID, Node parent, Set<String> excludeUsers) {
        FXMLLoaderHelper<SelectUserController> loaderHelper = new FXMLLoaderHelper<>("/views/select_user_list.fxml");
        loaderHelper.getController().init(libUUID, excludeUsers);
        MementoApp.app.showModalSubStage(parent.getScene().getWindow(), loaderHelper.getLayout(),
                CommonStrings.getString("users_manager.users"), new Point2D(350, 400), new Point2D(300, 300));
        List<UserProfileModel3> users = loaderHelper.getController().getSelectedUsers();
        return ListUtils.emptyIfNull(users);
    }

    @NotNull
    private Set<String> getCurrentEditUsernames(Pane parent) {
        return getCurrentEditUriStream(findChildContainer(parent)).map(u -> getUsernameByURI(u)).collect(Collectors.toSet());
    }

    @NotNull
    private static String getUsernameByURI(URI u) {
        return u.getPath().substring(1);
    }

    @Override
    public String getCode() {
        return "ft_user";
    }

    @Override
    public String getTitle() {
        return "field.type.user";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new UserFieldParser();
    }

    @Override
    public IFieldFilter getFilter() {
        return new UserFieldFilter();
    }

    /**
     * Converts the users into `JSUsers` objects chained through `setNext`, and returns only the
     * head. For three users the loop links 0 to 1 and 1 to 2. With no users the result is null.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<JSUsers> jsUsers = getObjects(field).stream().map(uo -> {
            JSUsers jsUser = new JSUsers();
            jsUser.init(uo.userProfile);
            ScriptRuntime.setObjectProtoAndParent(jsUser, scope);
            return jsUser;
        }).collect(Collectors.toList());
        for (int i = 0; i < jsUsers.size() - 1; ++i) {
            jsUsers.get(i).setNext(jsUsers.get(i + 1));
        }
        return jsUsers.size() > 0 ? jsUsers.get(0) : null;
    }

    @Override
    public IFieldExporter getExporter() {
        return new UserFieldExporter();
    }

    @Override
    public String getCalcValue(EntryField field) {
        // Joins the non-null usernames with ", ", so two users give "user1, user2" and no users
        // give an empty string.
        return getObjects(field).stream().map(o -> o.getUsername()).filter(u -> Objects.nonNull(u)).collect(Collectors.joining(", "));
    }

    /**
     * Replaces all current edit nodes. Only a String value is applied: it is split on commas,
     * empty pieces are dropped and the rest are trimmed. For example "a, b," gives URIs for "a"
     * and "b". Any other value type just leaves the container empty.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        childContainerNodes.clear();
        if (value instanceof String){
            Stream.of(value.toString().split(",")).filter(StringUtils::isNotEmpty)
                    .map(u -> URI.create(UserObject.createURI(u.trim())))
                    .forEach(uri ->
                            childContainerNodes.add(createCardEditNode(field, uri, findChildContainer(node), childContainerNodes.size())));
        }
    }

    /**
     * Only URIs with the user authority are compared, so other URIs in the list never match even
     * if their path looks like a username.
     */
    public boolean isContainsUser(EntryField field, String username) {
        return getListURI(field).stream().filter(this::isUserUri).map(u -> getUsernameByURI(u))
                .anyMatch(username::equals);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Each saver re-reads the options from the template rather than using `options`, so a save
        // starts from the options currently stored.
        URIBaseFieldJsonOptionsBase options = getURIBaseFieldJsonOptions(template);
        return new FieldPropertiesBuilder()
                .add(new MaximumObjectsFieldProperty(options.maxObjects,
                        o -> saveJsonOptions(template, getURIBaseFieldJsonOptions(template).setMaxObjects(o))))
                .add(new SingleChoiceFieldPropertyItem<>("defaultValue", String.class, StringUtils.trimToEmpty(getUserFieldJsonOptions(template).defaultValue),
                        t -> saveJsonOptions(template, getUserFieldJsonOptions(template).setDefaultValue(StringUtils.trimToNull(t))),
                        FXCollections.observableArrayList("", UserFieldJsonOptions.DEFAULT_CURRENT_USER),
                        TextUtils.creteStringConverter(s -> CommonStrings.getString(UserFieldJsonOptions.DEFAULT_CURRENT_USER.equals(s) ?
                                "field.property.defaultValue.currentUser" : "none"))
                ))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template).build();
    }

    /**
     * Wraps a user profile and converts between it and its URI form. The username constructor
     * looks the profile up in the database, and `fromUri` builds through that constructor.
     */
    public static class UserObject implements ITitledObject {
        private static final String AUTHORITY = "com.ixvara.droidbase.user";
        private UserProfileModel3 userProfile;

        public UserObject(String username) {
            userProfile = Database.DB.getUserProfile(username);
        }

        public UserObject(UserProfileModel3 userProfile) {
            this.userProfile = userProfile;
        }

        public URI toURI() {
            return URI.create(createURI(userProfile.getUsername()));
        }

        public static UserObject fromUri(URI uri) {
            return new UserObject(getUsernameByURI(uri));
        }

        public static String createURI(String username) {
            return "content://" + AUTHORITY + "/" + username;
        }

        @Override
        public String getTitle() {
            return userProfile.getDisplayName();
        }

        public String getUsername() {
            return userProfile.getUsername();
        }

        public UserProfileModel3 getUserProfile() {
            return userProfile;
        }

    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return UserFieldJsonOptions.class;
    }

    protected UserFieldJsonOptions getUserFieldJsonOptions(FieldTemplate template){
        return (UserFieldJsonOptions)getJsonOptions(template);
    }

    public static class UserFieldJsonOptions extends URIBaseFieldJsonOptionsBase {
        /**
         * A marker stored in `defaultValue`, not a username. `createDefaultEmptyContent` replaces
         * it with the logged-in user's URI.
         */
        public static String DEFAULT_CURRENT_USER = "%current%";

        public String defaultValue;

        public boolean isDefaultCurrent() {
            return DEFAULT_CURRENT_USER.equals(defaultValue);
        }

        public UserFieldJsonOptions setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        if (getUserFieldJsonOptions(template).isDefaultCurrent()) {
            content.setStringContent(UserObject.createURI(MementoAPI.GET.getUserName()));
        }
        return content;
    }
}
