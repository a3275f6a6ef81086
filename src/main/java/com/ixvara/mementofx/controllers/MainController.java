/*
 * Runs the main window: it takes the signed-in user's library list from the server and builds a
 * navigation tree of dashboards, owned and shared library groups, search, catalog and public
 * libraries. It then swaps the central content pane to match whatever node is selected. The
 * selection listener routes each kind of node to an open method. Every open method goes through
 * openMainContent, which loads a view, hands the view's controller a back-reference and an
 * event-bus subscription, and lets it fill the Edit, Data and View menus. The tree, cloudLibs and
 * the two maps from library UUID and group id to tree nodes are shared state, and every add, move,
 * delete or refresh must keep them in step. setCloudLibs must run once after initialize, because
 * it creates the tree roots and the storage model that most other methods read.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.DeleteLibrariesGroupService;
import com.ixvara.mementofx.client.DeleteLibraryService;
import com.ixvara.mementofx.client.EditLibrariesGroupService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetAccountSettingsService;
import com.ixvara.mementofx.client.SetLibraryGroupService;
import com.ixvara.mementofx.client.UpdateLibraryListService;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.AboutDialog;
import com.ixvara.mementofx.dialogs.AccessTokensDialog;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.EditDashboardDialog;
import com.ixvara.mementofx.dialogs.EnterLibraryPassDialog;
import com.ixvara.mementofx.dialogs.LibrariesGroupsDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryPropertiesDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.LiteLimitDialog;
import com.ixvara.mementofx.dialogs.OpenLibraryByURLDialog;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.LogoutEvent;
import com.ixvara.mementofx.events.ShortcutsWidgetEvent;
import com.ixvara.mementofx.events.UpdateStorageEvent;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.RebuildIndexService;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.WorkspaceExporter;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.util.Pair;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.FontSelectorDialog;

/**
 * Is both the root pane and the controller for its FXML. Injected fields exist only once
 * initialize has run. The tree-based actions also need setCloudLibs to have run.
 */
public class MainController extends BorderPane implements Initializable {
    private static final Logger log = Logger.getLogger(MainController.class.getName());
    /**
     * Value held by each library node. toString supplies the title shown by the default tree cell
     * and also the text that TreeItemComparator sorts by.
     */
    public static class LibraryTreeItem{

        public LibraryTreeItem(LibraryDescriptor3 cloudDescriptor) {
            this.cloudDescriptor = cloudDescriptor;
        }

        /**
         * Never mutated in place by this controller; onChangeLibraryEvent replaces the whole
         * LibraryTreeItem with one built from the updated descriptor.
         */
        public LibraryDescriptor3 cloudDescriptor;

        @Override
        public String toString() {
            return cloudDescriptor.mModel.mTitle;
        }
    }

    public static class DashboardTreeItem{
        public Dashboard dashboard;

        public DashboardTreeItem(Dashboard dashboard) {
            this.dashboard = dashboard;
        }

        @Override
        public String toString() {
            return dashboard.getTitle();
        }

        /**
         * Wraps a fresh DashboardTreeItem for the same dashboard rather than reusing this
         * instance, and gives the node a dashboard icon.
         */
        public TreeItem<DashboardTreeItem> createTreeItem(){
            TreeItem<DashboardTreeItem> item = new TreeItem<>(new DashboardTreeItem(dashboard));
            item.setGraphic(new ImageView("/images/toolbar/dashboard-16.png"));
            return item;
        }
    }
    public static class GroupTreeItem{
        public LibrariesGroupModel3 group;

        public GroupTreeItem(LibrariesGroupModel3 group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getTitle();
        }

        /**
         * Builds a group node that starts collapsed. Callers register it in groupsTreeItems
         * through addGroupTreeItem so it can be found by id later.
         */
        public static TreeItem<GroupTreeItem> createTreeItem(LibrariesGroupModel3 group){
            TreeItem<GroupTreeItem> item = new TreeItem<>(new GroupTreeItem(group));
            item.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
            return item;
        }
    }

    /**
     * Orders sibling nodes. Values of the same class sort by their display text; mixed pairs are
     * split by class alone.
     */
    public static class TreeItemComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            // Assumes both arguments are TreeItems with non-null values, as all children of the
            // library roots are.
            Object v1 = ((TreeItem)o1).getValue();
            Object v2 = ((TreeItem)o2).getValue();
            if( v1.getClass().equals(v2.getClass())){
                return v1.toString().compareTo(v2.toString());
            }else{
                // A library compared with a group returns 1, so the library goes after it. Every
                // other mixed pair returns -1. For example, with group "Work" and library "Alpha",
                // the group sorts first even though "Alpha" is alphabetically earlier.
                return (v1 instanceof LibraryTreeItem & v2 instanceof GroupTreeItem) ? 1: -1;
            }
        }
    }

    @FXML
    ListView consoleList;
    @FXML
    BorderPane  console;
    @FXML
    Hyperlink statusMore;
    public Label storageSpaceLabel;

    @FXML
    Menu mainMenuEdit;
    @FXML
    TreeView librariesTree;
    @FXML
    Pane    libraryContainer;
    @FXML
    ProgressIndicator statusProgress;
    @FXML
    Label             statusText;
    @FXML
    ImageView statusIcon;


    /**
     * Descriptors from the latest server list, sorted by title. Each list update replaces this
     * list, and deleting a library removes it here without waiting for the server.
     */
    private List<LibraryDescriptor3> cloudLibs;
    /**
     * Compared by identity in the selection listener to recognise the search node.
     */
    private TreeItem searchTreeItem;
    /**
     * Maps library UUID to its tree node, whether that node sits under a group, My libraries,
     * Shared or Public. Used to select a library by UUID, for example from showEntry or after a
     * refresh.
     */
    private Map<String, TreeItem<LibraryTreeItem>> librariesTreeItems = new HashMap<>();
    /**
     * Maps group id to its tree node; obtainLibraryTreeParent, the move and rename handlers and
     * the expansion restore in onUpdateLibrariesList all look nodes up here.
     */
    private Map<Long, TreeItem<GroupTreeItem>> groupsTreeItems = new HashMap<>();
    /**
     * Each restart fetches the list again; the success handler set in initialize
     * (onUpdateLibrariesList) rebuilds the tree contents.
     */
    private UpdateLibraryListService updateLibraryListService = new UpdateLibraryListService();

    private TreeItem<String> sharedLibrariesRoot;
    private TreeItem<String> myLibrariesRoot;

    private CheckUpdateService checkUpdateService = new CheckUpdateService();
    private TreeItem<String> catalogTreeItem;
    private UserStorageModel3 storage;
    /**
     * Stays null until the first public library is added or restored; created by
     * createPublicLibrariesTreeItem, which also inserts it as the third child of the root.
     */
    private TreeItem<String> publicLibraries;
    /**
     * When it holds any text, the pricing and users-manager menu items are disabled through the
     * bindings made in initialize.
     */
    private SimpleStringProperty masterUser = new SimpleStringProperty();

    /**
     * The order of these steps matters. Storage is set before anything checks the plan. The
     * libraries are sorted before the tree is built, because addLibraryTreeItem only appends. The
     * tree must exist before optionLibrariesTree selects its first node.
     */
    public void setCloudLibs(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        // Copies the list so that later sorting and removals here do not alter the result object.
        this.cloudLibs = new ArrayList<>(myLibraries.getLibraries());
        MementoApp.updateActiveLibraries(cloudLibs);
        this.masterUser.set(myLibraries.getMaster());
        // Stores the user profile under the current user name and commits; onOpenAccountSettings
        // reads it back from there.
        Database.DB.userProfiles().put(MementoAPI.GET.getUserName(), myLibraries.getUserProfile());
        Database.DB.commit();
        setStorageSpace(myLibraries.getUserStorage());
        sortLibs();
        buildLibrariesTree(myLibraries.getLibrariesGroups());
        optionLibrariesTree();
        checkUpdate();
    }

    public void checkUpdate() {
        // Silent mode is used for the automatic check; onCheckUpdateNow uses non-silent mode for
        // the menu action.
        checkUpdateService.setSilent(true).restart();
    }

    public void onExit(ActionEvent actionEvent) {
        Platform.exit();
    }

    public void rebuildSearchIndex(ActionEvent actionEvent) {
        new RebuildIndexService(cloudLibs).reindex();
    }

    public void onAbout(ActionEvent actionEvent) {
        new AboutDialog().showAndWait();
    }

    public void closeConsole(ActionEvent actionEvent) {
        console.setVisible(false);
        // Clears the console rows as well as hiding the panel; the next "more" click rebuilds them
        // through the console builder.
        consoleList.getItems().clear();
    }

    public void logout(ActionEvent actionEvent) {
        // Both saved-password options are removed and committed before returning to the login
        // screen, so neither value stays in the local options store.
        Database.DB.mainOptionsString().remove("pass");
        Database.DB.mainOptionsString().remove("save_pass");
        Database.DB.commit();
        MementoApp.app.gotoLogin();
        MementoAPI.GET.logout();
    }

    public void onCheckUpdateNow(ActionEvent actionEvent) {
        checkUpdateService.setSilent(false).checkNow();
    }

    public void onNewLibrary(ActionEvent actionEvent) {
        // On the free plan, once three libraries exist, a limit dialog is shown instead. The count
        // is the number of direct children of My libraries, which includes group nodes, so two
        // libraries plus one group already reach three.
        if( isFree() && getMyLibrariesCount() >= 3){
            MementoApp.app.gaEventHit("limit", "libraries", null);
            showLibraryLimitDialog();
        }else{
            // The new library goes into the selected group, or into the group that holds the
            // selected library, but only if the current user owns that group. The group is then
            // expanded so the new library is visible; in every other case the library is created
            // ungrouped.
            LibrariesGroupModel3 group  = getCurrentLibrariesGroup();
            if( group != null && group.getOwner().equals(MementoAPI.GET.getUserName())){
                MementoApp.app.openNewLibrary(group);
                groupsTreeItems.get(group.getId()).setExpanded(true);
            }else{
                MementoApp.app.openNewLibrary(null);
            }
        }
    }

    /**
     * Returns a group only when the selected node itself is a group; returns null for every other
     * selection, including no selection.
     */
    private LibrariesGroupModel3 getSelectedLibrariesGroup() {
        TreeItem treeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        if( treeItem != null && treeItem.getValue() instanceof GroupTreeItem){
            return ((GroupTreeItem)treeItem.getValue()).group;
        }
        return null;
    }

    /**
     * Falls back to the parent of the selected node, so a library selected inside a group still
     * resolves to that group.
     */
    private LibrariesGroupModel3 getCurrentLibrariesGroup() {
        LibrariesGroupModel3 selected = getSelectedLibrariesGroup();
        if( selected == null){
            TreeItem selectedTreeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
            if( selectedTreeItem != null &&
                    selectedTreeItem.getParent() != null && selectedTreeItem.getParent().getValue() instanceof GroupTreeItem){
                return ((GroupTreeItem)selectedTreeItem.getParent().getValue()).group;
            }
        }
        return selected;
    }

    public void showLibraryLimitDialog(){
        // Choosing the dialog's upgrade (APPLY) button opens the upgrade view through
        // ifPresentOpenUpgrade.
        new CloudLimitDialog("limit.libraries.title", CommonStrings.getString("limit.libraries.text"))
                .showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    public int getMyLibrariesCount() {
        // Only valid after buildLibrariesTree has created myLibrariesRoot.
        return myLibrariesRoot.getChildren().size();
    }

    /**
     * Returns false after showing the lite-limit dialog when the app runs in lite mode, so callers
     * can stop the action; otherwise returns true.
     */
    public boolean checkLiteLimit() {
        if( MementoApp.app.isLite()){
            new LiteLimitDialog().showAndWait().ifPresent(ifPresentOpenUpgrade());
            return false;
        }
        return true;
    }

    public void onOpenByURL(ActionEvent actionEvent) {
        new OpenLibraryByURLDialog().showAndWait().ifPresent(this::addPublicLibrary);
    }

    private void addPublicLibrary(LibraryDescriptor3 lib) {
        // A UUID that is already in the tree, as an owned, shared or public library, is not added
        // twice. Even in that case it is still selected at the end.
        if( !librariesTreeItems.containsKey(lib.mModel.mUUID)){
            MementoApp.app.gaEventHit("feature", "add_by_url",  null);
            // Creates the public-libraries header lazily and inserts it as the third child of the
            // root.
            if( publicLibraries == null){
                librariesTree.getRoot().getChildren().add(2, createPublicLibrariesTreeItem());
            }
            addLibraryTreeItem(lib, publicLibraries);
            // Persisting the descriptor lets buildPublicLibrariesTreeContent restore the node at
            // the next tree build.
            Database.DB.publicLibraries().put(lib.mModel.mUUID, lib);
            Database.DB.commit();
        }
        librariesTree.getSelectionModel().select(librariesTreeItems.get(lib.mModel.mUUID));
    }

    /**
     * Also assigns the publicLibraries field, which the callers rely on right after inserting the
     * returned node.
     */
    private TreeItem<String> createPublicLibrariesTreeItem() {
        publicLibraries = new TreeItem<>(CommonStrings.getString("public_libraries"));
        publicLibraries.setGraphic(new ImageView("/images/toolbar/data-sheet-16.png"));
        publicLibraries.setExpanded(true);
        return publicLibraries;
    }

    public void onOpenHomepage(ActionEvent actionEvent) {
        URIUtils.openURI("http://notebase.example");
    }

    public void onOpenForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/group/notebase");
    }

    public void onOpenUpgradePlan(ActionEvent actionEvent) {
        openUpgrade();
    }

    public void onOpenUsersManager(ActionEvent actionEvent) {
        new UsersManagerDialog().showAndWait();
    }

    public void onOpenHelp(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notebase.example");
    }

    public void onOpenGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.notebase.example/?ht_kb_category=getting-started");
    }

    public void onOpenAccessTokens(ActionEvent actionEvent) {
        new AccessTokensDialog().showAndWait();
    }

    public void onOpenAccountSettings(ActionEvent actionEvent) {
        // Opens the dialog on the profile stored by setCloudLibs. A confirmed result is sent to
        // the server by a background service.
        new AccountSettingsDialog( Database.DB.getUserProfile(MementoAPI.GET.getUserName()))
                .showAndWait().ifPresent(s -> new SetAccountSettingsService(s).start());
    }

    public void onNewDashboard(ActionEvent actionEvent) {
        // The new dashboard gets the default title and a random UUID. It is persisted and added to
        // the tree only if the dialog returns a value.
        Dashboard dashboard = new Dashboard();
        dashboard.setTitle(CommonStrings.getString("dashboard"));
        dashboard.setUuid(UUID.randomUUID().toString());

        new EditDashboardDialog(dashboard).showAndWait().ifPresent(d -> {
            d.persist();
            TreeItem<DashboardTreeItem> treeItem = onAddDashboard(librariesTree.getRoot(), d);
            librariesTree.getSelectionModel().select(treeItem);
        });
    }

    /**
     * Inserts at index 0 so that dashboards always lead the root's children; isHaveDashboard and
     * the initial selection rely on this. When several dashboards are loaded, each insert at 0
     * places them in reverse of the store's iteration order.
     */
    private TreeItem<DashboardTreeItem> onAddDashboard(TreeItem root, Dashboard dashboard) {
        TreeItem<DashboardTreeItem> treeItem = new DashboardTreeItem(dashboard).createTreeItem();
        root.getChildren().add(0, treeItem);
        MementoApp.app.gaEventHit("feature", "add_dashboard",  null);
        return treeItem;
    }

    public void onNewGroup(ActionEvent actionEvent) {
        // The dialog is themed before it is shown so it matches the rest of the window.
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.new"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));
        dialog.showAndWait().ifPresent(title -> {
            // A null id asks the service to create a new group. The tree is updated only on
            // success, using the model returned by the server, so the node carries the
            // server-assigned id.
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, null);
            service.setOnSucceeded(event -> onAddLibrariesGroup(service.getValue()));
            service.start();
        });
    }

    public void editGroup(LibrariesGroupModel3 group){
        TextInputDialog dialog = new TextInputDialog(group.getTitle());
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.rename"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));
        dialog.showAndWait().ifPresent(title -> {
            // Passing the existing id makes the same service rename the group instead of creating
            // one.
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, group.getId());
            service.setOnSucceeded(event -> onRenameLibrariesGroup(service.getValue()));
            service.start();
        });
    }

    /**
     * Replaces the node's value instead of mutating it, so the tree cell redraws with the new
     * title. An open group view is re-initialised with the returned model.
     */
    private void onRenameLibrariesGroup(LibrariesGroupModel3 value) {
        groupsTreeItems.get(value.getId()).setValue(new GroupTreeItem(value));
        if( contentController instanceof LibrariesGroupController) {
            ((LibrariesGroupController)contentController).initGroup(value);
        }
    }

    /**
     * A group created here is owned by the current user, so it always goes under My libraries. The
     * siblings are then re-sorted to keep groups in title order ahead of libraries.
     */
    private void onAddLibrariesGroup(LibrariesGroupModel3 group) {
        TreeItem<GroupTreeItem> groupTreeItem = addGroupTreeItem(group, myLibrariesRoot);
        groupTreeItem.setExpanded(true);
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());
        librariesTree.getSelectionModel().select(groupTreeItem);
        MementoApp.app.gaEventHit("feature", "add_libraries_group",  null);
    }

    public void onThemeFont(ActionEvent actionEvent) {
        String currentFont = MementoApp.app.getUserConfigHelper().getTheme().getFontFamily();
        // Falls back to Helvetica when no theme font has been stored yet.
        FontSelectorDialog fs = new FontSelectorDialog(Font.font(currentFont != null ? currentFont : "Helvetica"));
        fs.show();
        fs.setOnCloseRequest(new EventHandler<DialogEvent>()
        {
            @Override
            public void handle(DialogEvent event) {
                // A null result means the font dialog was cancelled. Otherwise the font is stored
                // and the app returns to the login screen, where the window is built again.
                if( fs.getResult() != null) {
                    MementoApp.app.getUserConfigHelper().setThemeFont(fs.getResult());
                    MementoApp.app.gotoLogin();
                }
            }
        });
    }

    /**
     * Content controllers that implement this interface get a back-reference from openMainContent
     * before any init function runs.
     */
    public interface IMainControllerChildren{
        void setMainController(MainController mainController);
    }

    /**
     * These public fields are injected by FXMLLoader by fx:id; initialize binds the visibility and
     * disabled state of several of them.
     */
    public Menu languageMenuItem;
    public MenuItem pricingMenuItem;
    public MenuItem usersManagerMenuItem;
    public Label consoleTitle;

    public Menu mainMenuData;
    public Menu mainMenuView;
    public CheckMenuItem mainMenuBetaChannel;
    public RadioMenuItem bootstrapTheme;
    public RadioMenuItem classicTheme;
    public MenuItem newLibraryMenuItem;
    public Menu helpMenuItem;
    public MenuItem newGroupMenuItem;
    public Menu mainMenuAccount;
    public MenuItem newDashboardMenuItem;

    public void onBootstrapTheme(ActionEvent actionEvent) {
        MementoApp.app.changeTheme(MementoTheme.BOOTSTRAP);
    }

    public void onClassicTheme(ActionEvent actionEvent) {
        MementoApp.app.changeTheme(MementoTheme.CLASSIC);
    }

    public void importWorkspace(ActionEvent actionEvent) {
        // After the import the app returns to the login screen, so the main window is built again
        // from the imported data.
        WorkspaceExporter.importWorkspace(librariesTree.getScene().getWindow());
        MementoApp.app.gotoLogin();
    }

    public void exportWorkspace(ActionEvent actionEvent) {
        WorkspaceExporter.exportWorkspace(librariesTree.getScene().getWindow());
    }

    /**
     * Builds the whole tree off-screen and installs it only at the end. The resulting root order
     * is: dashboards, My libraries, Shared, Search, then Catalog if enabled. Public libraries,
     * when present, are inserted at index 2.
     */
    private void buildLibrariesTree(List<LibrariesGroupModel3> groups){
        TreeItem root = new TreeItem("Libraries");
        root.setExpanded(true);

        // Each dashboard is inserted at index 0 by onAddDashboard.
        Database.DB.dashboards().values().forEach(d -> onAddDashboard(root, d));

        myLibrariesRoot = new TreeItem<>(CommonStrings.getString("libraries.my"));
        myLibrariesRoot.setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        myLibrariesRoot.setExpanded(true);
        root.getChildren().add(myLibrariesRoot);

        sharedLibrariesRoot = new TreeItem<>(CommonStrings.getString("libraries.shared"));
        sharedLibrariesRoot.setExpanded(true);
        sharedLibrariesRoot.setGraphic(new ImageView("/images/toolbar/user-group-16.png"));
        root.getChildren().add(sharedLibrariesRoot);

        searchTreeItem = new TreeItem<>(CommonStrings.getString("search"));
        searchTreeItem.setGraphic(new ImageView("/images/toolbar/search-16.png"));
        root.getChildren().add(searchTreeItem);

        // The catalog node is added only when this overridable hook returns true; here it always
        // does.
        if( isShowCatalogTemplates()){
            catalogTreeItem = new TreeItem<>(CommonStrings.getString("catalog"));
            catalogTreeItem.setGraphic(new ImageView("/images/toolbar/catalog.png"));
            root.getChildren().add(catalogTreeItem);
        }

        // Owned and shared libraries are placed first, so the public-libraries pass can skip any
        // UUID that is already in librariesTreeItems.
        buildLibrariesTreeContent(groups);

        if( !Database.DB.publicLibraries().isEmpty()) {
            buildPublicLibrariesTreeContent(root);
        }

        librariesTree.setRoot(root);
    }

    /**
     * Protected so a subclass can hide the catalog node; this implementation always shows it.
     */
    protected boolean isShowCatalogTemplates(){
        return true;
    }

    /**
     * Restores the stored public libraries in title order, leaving out any that are already listed
     * as owned or shared.
     */
    private void buildPublicLibrariesTreeContent(TreeItem root) {
        root.getChildren().add(2, createPublicLibrariesTreeItem());
        Database.DB.publicLibraries().values().stream()
                .sorted(getLibraryDescriptorComparator())
                .filter(lib -> !librariesTreeItems.containsKey(lib.mModel.mUUID))
                .forEach(lib -> addLibraryTreeItem(lib, publicLibraries));
    }

    /**
     * Fills the My libraries and Shared roots from scratch. It runs at the first build and again
     * after onUpdateLibrariesList has emptied those roots; dashboards, search, catalog and public
     * nodes are left as they are.
     */
    private void buildLibrariesTreeContent(List<LibrariesGroupModel3> groups) {
        librariesTreeItems.clear();
        groupsTreeItems.clear();
        // Public library nodes are kept in the tree, so their map entries are restored here.
        if( publicLibraries != null){
            for( Object child : publicLibraries.getChildren()){
                TreeItem<LibraryTreeItem> item = (TreeItem<LibraryTreeItem>) child;
                librariesTreeItems.put(item.getValue().cloudDescriptor.mModel.mUUID, item);
            }
        }
        // Each group goes under My libraries or Shared depending on whether the current user owns
        // it, and that root is re-sorted after every insert.
        for( LibrariesGroupModel3 group : groups){
            TreeItem<String> groupRoot = group.getOwner().equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : sharedLibrariesRoot;
            addGroupTreeItem(group, groupRoot);
            groupRoot.getChildren().sort(new TreeItemComparator());
        }
        // Libraries are appended after the groups are placed, in cloudLibs order, which sortLibs
        // has already put in title order. So inside each group, and after the groups at root
        // level, libraries come out alphabetical without a second sort.
        for( LibraryDescriptor3 lib : cloudLibs){
            addLibraryTreeItem(lib, obtainLibraryTreeParent(lib));
        }
    }

    /**
     * Registering the node in groupsTreeItems is what lets libraries of this group find their
     * parent in obtainLibraryTreeParent.
     */
    private TreeItem<GroupTreeItem> addGroupTreeItem(LibrariesGroupModel3 group, TreeItem parent) {
        TreeItem<GroupTreeItem> item = GroupTreeItem.createTreeItem(group);
        parent.getChildren().add(item);
        groupsTreeItems.put(group.getId(), item);
        return item;
    }

    private TreeItem obtainLibraryTreeParent(LibraryDescriptor3 lib) {
        // A library whose group id is unknown here falls back to its owner's root. For example, a
        // library with group 7 when no group 7 was listed goes under My libraries if the current
        // user owns it, and under Shared otherwise.
        if( lib.groupId != null && groupsTreeItems.containsKey(lib.groupId)){
            return groupsTreeItems.get(lib.groupId);
        }
        return lib.mOwner.equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : sharedLibrariesRoot;
    }

    /**
     * Frozen libraries get a greyed icon. A second library with the same UUID overwrites the map
     * entry, so only the later node can be selected by UUID.
     */
    private void addLibraryTreeItem(LibraryDescriptor3 lib, TreeItem parent){
        TreeItem<LibraryTreeItem> item = createLibraryTreeItem(lib, lib.mFrozen);
        parent.getChildren().add(item);
        librariesTreeItems.put(lib.mModel.mUUID, item);
    }

    private TreeItem<LibraryTreeItem> createLibraryTreeItem(LibraryDescriptor3 lib, boolean disabled) {
        TreeItem<LibraryTreeItem> item = new TreeItem<>(new LibraryTreeItem(lib));
        ImageView imageView = new ImageView( LibraryIconLoader.GET.loadLibraryIcon(lib, 16));
        if( disabled) {
            // A saturation of -1 removes all colour, leaving a greyscale icon.
            ColorAdjust monochrome = new ColorAdjust(0,-1,0,0);
            imageView.setEffect(monochrome);
        }
        item.setGraphic(imageView);
        return item;
    }

    /**
     * Hides the placeholder root, installs the selection routing and the context menu, then
     * selects a first node so the content pane is never empty at start.
     */
    private void optionLibrariesTree(){
        librariesTree.setShowRoot(false);
        librariesTree.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<TreeItem>() {
                    // Every change of selection replaces the content pane through one of the open
                    // methods. Nodes that match no branch, such as the Shared and Public headers,
                    // leave the current content in place.
                    @Override
                    public void changed(ObservableValue<? extends TreeItem> observable, TreeItem oldValue, TreeItem newValue) {
                        TreeItem item = newValue;
                        if( item == null){
                            clearContent();
                        }else if (item.getValue() instanceof LibraryTreeItem) {
                            final LibraryTreeItem libraryTreeItem = (LibraryTreeItem) item.getValue();
                            // A frozen library is not opened. The jump back to the welcome view
                            // and the dialog are deferred to a later pulse, so the selection is
                            // not changed from inside its own change notification.
                            if( libraryTreeItem.cloudDescriptor.mFrozen){
                                Platform.runLater(()-> {
                                    gotoWelcome();
                                    showLibraryFrozenDialog(libraryTreeItem.cloudDescriptor);
                                });
                            }else {
                                openLibrary(libraryTreeItem.cloudDescriptor);
                            }
                        }else if( item == searchTreeItem){
                            openSearch();
                        }else if( item == catalogTreeItem){
                            openCatalog();
                        }else if( item == myLibrariesRoot){
                            openWelcome();
                        }else if( item.getValue() instanceof GroupTreeItem){
                            openLibrariesGroup(((GroupTreeItem) item.getValue()).group);
                        }else if( item.getValue() instanceof DashboardTreeItem){
                            openDashboard(((DashboardTreeItem) item.getValue()).dashboard);
                        }
                    }
                }
        );
        librariesTree.setContextMenu(createLibrariesContextMenu());
        // A dashboard, if one exists, is selected first. Otherwise My libraries is selected, which
        // opens the welcome view.
        if( isHaveDashboard()){
            librariesTree.getSelectionModel().select(librariesTree.getRoot().getChildren().get(0));
        }else {
            librariesTree.getSelectionModel().select(myLibrariesRoot);
        }
    }

    private boolean isHaveDashboard() {
        // Depends on dashboards always being inserted at index 0.
        return librariesTree.getRoot().getChildren().size() > 0
                && ((TreeItem)librariesTree.getRoot().getChildren().get(0)).getValue() instanceof DashboardTreeItem;
    }

    private void openDashboard(Dashboard dashboard) {
        // init runs after openMainContent returns, so after the menus were customised and the
        // controller was subscribed to the event bus. openLibrary, by contrast, initialises before
        // both steps through its init function.
        DashboardController controller = (DashboardController) openMainContent("/views/dashboard.fxml", null);
        controller.init(dashboard);
        setCurrentStatusSource("dashboard");
    }

    private void openLibrariesGroup(LibrariesGroupModel3 group) {
        LibrariesGroupController controller = (LibrariesGroupController) openMainContent("/views/libraries_group.fxml", null);
        // Matches libraries by group id. The null check must come first, because comparing the
        // primitive id with a null Long would throw when unboxing.
        controller.init(group, cloudLibs.stream()
                .filter(l -> l.groupId != null &&  group.getId() == l.groupId)
                .collect(Collectors.toList()));
        setCurrentStatusSource("group");
    }

    private void showLibraryFrozenDialog(LibraryDescriptor3 cloudDescriptor) {
        new CloudLimitDialog(cloudDescriptor.mModel.mTitle,
                CommonStrings.getString("limit.library.frozen")).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Works only through the selection, so the listener is what actually opens the welcome view.
     */
    public void gotoWelcome(){
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    private void openWelcome() {
        WelcomeController controller = (WelcomeController) openMainContent("/views/welcome.fxml", null);
        // Tells the welcome view whether My libraries has any children; group nodes count as
        // children here.
        controller.init(getMyLibrariesCount() > 0);
        setCurrentStatusSource("welcome");
    }

    public void openUpgrade(){
        // Clearing the selection first lets the listener empty the content. Because no tree node
        // stays selected, a later click on the previous node fires a change again.
        librariesTree.getSelectionModel().select(null);
        MementoApp.app.gaEventHit("limit", "open_upgrade",  null);
        UpgradeStorageController controller = (UpgradeStorageController)  openMainContent("/views/upgrade.fxml", null);
        // Receives the storage model from the last setStorageSpace; onUpdateLibrariesList passes a
        // newer plan to this view if it is still open.
        controller.init(storage);
        setCurrentStatusSource("upgrade");
    }

    private void openCatalog() {
        // The returned controller needs no further setup; the cast only checks the view type.
        CatalogController controller = (CatalogController) openMainContent("/views/catalog.fxml", null);
        setCurrentStatusSource("catalog");
    }

    /**
     * Each item gets a condition binding that UIUtils.createMenuItem applies to it. Several of
     * these bindings also watch the content pane's children, so they recompute when the view
     * changes. For example, when a download finishes and a local copy of the selected library now
     * exists, the owner-only items update.
     */
    protected ContextMenu createLibrariesContextMenu(){
        MenuItem[] items = {
                UIUtils.createMenuItem("library.new", null, this::onNewLibrary, null, createIsGroupOrRootOwnerBinding()),
                UIUtils.createSeparatorMenuItem(createIsGroupOrRootOwnerBinding()),
                UIUtils.createMenuItem("refresh", null, this::refresh, null, null),
                UIUtils.createMenuItem("edit", null, this::onEdit, null, createIsLibraryOrGroupOwnerBinding()),
                UIUtils.createMenuItem("copy", null, this::onCopyLibrary, null, createIsCanCopyStructureBinding()),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("library.move", null, (event)-> openMoveLibraryDialog(getSelectedLibrary()), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.permissions", null, (event)-> new LibraryPermissionsDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.scripts", null, (event)-> new LibraryTriggersDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.redownload", null, (event)-> redownloadLibrary(getSelectedLibrary()), null,
                        Bindings.createBooleanBinding( () -> getSelectedLocalLibrary() != null,
                                librariesTree.getSelectionModel().selectedItemProperty())),
                UIUtils.createMenuItem("library.properties", null, (event)-> new LibraryPropertiesDialog(getSelectedLibrary()).showAndWait(), null,
                        Bindings.createBooleanBinding( () -> getSelectedLibrary() != null,
                                librariesTree.getSelectionModel().selectedItemProperty())),
                UIUtils.createSeparatorMenuItem(createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("delete", null, this::onDelete, null, Bindings.or(createIsCanDeleteLibraryOrGroupBinding(), createIsDashboardBinding())),
                UIUtils.createMenuItem("library.detach", null, this::onDetachPublicLibrary, null, createIsPublicLibraryBinding()),
        };
        return new ContextMenu(items);
    }

    private BooleanBinding createIsCanCopyStructureBinding() {
        // Requires a downloaded local copy. The access manager then decides whether the current
        // user may copy the library's structure.
        return Bindings.createBooleanBinding( () -> getSelectedLocalLibrary() != null &&
                new LibraryAccessManager(getSelectedLocalLibrary()).canCopyStructure().get(),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    private void onCopyLibrary(ActionEvent actionEvent) {
        LocalLibrary library = getSelectedLocalLibrary();
        if( library != null){
            // The copy holds a new library together with its field templates and is opened in the
            // library editor; nothing is saved until the editor does so.
            Pair<LocalLibrary, List<FieldTemplate>> copy = library.structureCopy();
            MementoApp.app.openEditLibrary(copy.getKey(), copy.getValue());
            MementoApp.app.gaEventHit("feature", "copy_library_structure", null);
        }
    }

    private void redownloadLibrary(LibraryDescriptor3 selectedLibrary) {
        Alert dialog = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.redownload"));
        dialog.setContentText(String.format(CommonStrings.getString("library.redownload.confirmation"), selectedLibrary.mModel.mTitle));
        // Only an explicit OK deletes anything; closing the dialog returns a different button.
        if (dialog.showAndWait().get() == ButtonType.OK) {
            // Deleting the local copy first makes reopenLibrary find no local library, so it shows
            // the download view. The download is then started at once on that view.
            Database.DB.deleteLibrary(selectedLibrary.mModel.mUUID);
            reopenLibrary();

            if( contentController instanceof DownloadLibraryController){
                ((DownloadLibraryController)contentController).OnDownloadLibrary(null);
            }
        }
    }

    private void onEdit(ActionEvent actionEvent) {
        // A selected downloaded library takes precedence over a group; a library that has not been
        // downloaded has no local copy, so neither branch runs for it.
        if( getSelectedLocalLibrary() != null) {
            MementoApp.app.openEditLibrary(getSelectedLocalLibrary());
        }else if( getSelectedLibrariesGroup() != null) {
            editGroup(getSelectedLibrariesGroup());
        }
    }

    /**
     * Offers only groups owned by the current user, sorted by title, as move targets.
     */
    private List<LibrariesGroupModel3> listLibrariesGroups() {
        return groupsTreeItems.values().stream()
                .map(t -> t.getValue().group)
                .filter(g -> g.getOwner().equals(MementoAPI.GET.getUserName()))
                .sorted(Comparator.comparing(LibrariesGroupModel3::getTitle))
                .collect(Collectors.toList());
    }

    private void openMoveLibraryDialog(LibraryDescriptor3 selectedLocalLibrary) {
        LibrariesGroupsDialog librariesGroupsDialog = new LibrariesGroupsDialog(selectedLocalLibrary, listLibrariesGroups());
        // The chosen group may be null, which onMovedLibraryToGroup treats as moving the library
        // out of all groups. The tree changes only after the server call succeeds.
        librariesGroupsDialog.showAndWait().ifPresent(b -> {
            if( b == ButtonType.OK){
                LibrariesGroupModel3 group = librariesGroupsDialog.getSelectedGroup();
                SetLibraryGroupService setLibraryGroupService = new SetLibraryGroupService(selectedLocalLibrary, group);
                setLibraryGroupService.setOnSucceeded(event -> onMovedLibraryToGroup(selectedLocalLibrary, group));
                setLibraryGroupService.start();
            }
        });
    }

    /**
     * A null group sends the library to the My libraries root. Updating the descriptor's group id
     * keeps the open group views and the next list rebuild consistent with the tree.
     */
    private void onMovedLibraryToGroup(LibraryDescriptor3 library, @Nullable LibrariesGroupModel3 group) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(library.mModel.mUUID);
        TreeItem groupTreeItem = group != null ? groupsTreeItems.get(group.getId()) : myLibrariesRoot;
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        groupTreeItem.getChildren().add(libraryTreeItem);
        groupTreeItem.getChildren().sort(new TreeItemComparator());
        library.groupId = group != null ? group.getId() : null;
        if( !groupTreeItem.isExpanded()){
            groupTreeItem.setExpanded(true);
        }
        // Selects the moved node again, since detaching it from its old parent can drop it from
        // the selection.
        librariesTree.getSelectionModel().select(libraryTreeItem);
    }

    private BooleanBinding createIsLibraryOwnerBinding() {
        // True only for a downloaded library that the local model reports as owned by the current
        // user.
        return Bindings.createBooleanBinding( () -> getSelectedLocalLibrary() != null && getSelectedLocalLibrary().isOwner(),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    private BooleanBinding createIsGroupOwnerBinding() {
        return Bindings.createBooleanBinding( () -> getSelectedLibrariesGroup() != null &&
                MementoAPI.GET.getUserName().equals(getSelectedLibrariesGroup().getOwner()),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    private BooleanBinding createIsLibraryOrGroupOwnerBinding() {
        return Bindings.or(createIsLibraryOwnerBinding(), createIsGroupOwnerBinding());
    }

    private BooleanBinding createIsCanDeleteLibraryOrGroupBinding() {
        // Unlike the owner binding, this one checks the descriptor's owner, so an undownloaded
        // library of the user's can still be deleted.
        return Bindings.or( Bindings.createBooleanBinding( () -> getSelectedLibrary() != null &&
                getSelectedLibrary().mOwner.equals(MementoAPI.GET.getUserName()),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren()),
                createIsGroupOwnerBinding());
    }

    private BooleanBinding createIsDashboardBinding() {
        return Bindings.createBooleanBinding( () -> getSelectedDashboard() != null,
                librariesTree.getSelectionModel().selectedItemProperty());
    }

    private BooleanBinding createIsGroupOrRootOwnerBinding() {
        // Enabled for the My libraries node itself or for a group owned by the current user. This
        // is narrower than onNewLibrary, which also accepts a library inside a group.
        return Bindings.or( Bindings.createBooleanBinding( () -> myLibrariesRoot == librariesTree.getSelectionModel().getSelectedItem(),
                        librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren()),
                createIsGroupOwnerBinding());
    }

    private BooleanBinding createIsPublicLibraryBinding() {
        // A library counts as public when its node sits directly under the public-libraries
        // header.
        return Bindings.createBooleanBinding(() -> librariesTree.getSelectionModel().getSelectedItem() != null &&
                ((TreeItem)librariesTree.getSelectionModel().getSelectedItem()).getParent() == publicLibraries,
                librariesTree.getSelectionModel().selectedItemProperty());
    }

    private void onDetachPublicLibrary(ActionEvent actionEvent) {
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.detach"));
        alert.setContentText(String.format(CommonStrings.getString("library.detach.confirmation"), getSelectedLibrary().mModel.mTitle));
        if (alert.showAndWait().get() == ButtonType.OK) {
            String libUUID = getSelectedLibrary().mModel.mUUID;
            // Only the local copy and the tree node are removed; no server call is made, unlike
            // onDelete.
            Database.DB.deleteLibrary(libUUID);
            deleteLibraryTreeItem(libUUID);
        }
    }

    /**
     * Checks library, then group, then dashboard, and reuses one confirmation alert with text that
     * fits the case.
     */
    private void onDelete(ActionEvent actionEvent) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if( getSelectedLibrary() != null) {
            LibraryDescriptor3 library = getSelectedLibrary();
            alert.setContentText(String.format(CommonStrings.getString("library.delete.confirmation"), library.mModel.mTitle));
            if (alert.showAndWait().get() == ButtonType.OK) {
                // The tree and cloudLibs are updated immediately, and the server deletion runs in
                // the background without waiting for its result.
                deleteLibraryTreeItem(library.mModel.mUUID);
                cloudLibs.remove(library);
                new DeleteLibraryService(library.mModel.mUUID).start();
                MementoApp.app.gaEventHit("feature", "delete_library",  null);
            }
        }else if(  getSelectedLibrariesGroup() != null){
            alert.setContentText(String.format(CommonStrings.getString("groups.delete_confirmation"), getSelectedLibrariesGroup().getTitle()));
            if( alert.showAndWait().get() == ButtonType.OK){
                LibrariesGroupModel3 group = getSelectedLibrariesGroup();
                // The group's libraries are moved up to My libraries before the server call, which
                // runs in the background.
                deleteGroupTreeItem(group);
                new DeleteLibrariesGroupService(group.getId()).start();
                MementoApp.app.gaEventHit("feature", "delete_libraries_group",  null);
            }
        }else if(  getSelectedDashboard() != null){
            Dashboard dashboard = getSelectedDashboard();
            alert.setContentText(String.format(CommonStrings.getString("dashboards.delete_confirmation"), dashboard.getTitle()));
            if( alert.showAndWait().get() == ButtonType.OK){
                dashboard.delete();
                // Dashboards are always direct children of the root, so removing the selected node
                // from the root's children is enough.
                librariesTree.getRoot().getChildren().remove(librariesTree.getSelectionModel().getSelectedItem());
                gotoWelcome();
                MementoApp.app.gaEventHit("feature", "delete_dashboard",  null);
            }
        }
    }

    private void deleteGroupTreeItem(LibrariesGroupModel3 group) {
        // Detaches the group node and forgets its id before moving its libraries, then clears the
        // selection so the content pane empties.
        TreeItem<GroupTreeItem> groupTreeItem =  groupsTreeItems.get(group.getId());
        groupTreeItem.getParent().getChildren().remove(groupTreeItem);
        groupsTreeItems.remove(group.getId());
        moveGroupChildrenToRoot(groupTreeItem);
        librariesTree.getSelectionModel().select(null);
    }

    private void moveGroupChildrenToRoot(TreeItem<GroupTreeItem> groupTreeItem) {
        // Removes each child through the iterator while walking the list, appends it to My
        // libraries, and re-sorts once at the end.
        Iterator<TreeItem<GroupTreeItem>> it = groupTreeItem.getChildren().iterator();
        while( it.hasNext()){
            TreeItem childTreeItem = it.next();
            it.remove();
            groupTreeItem.getChildren().remove(childTreeItem);
            myLibrariesRoot.getChildren().add(childTreeItem);
        }
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());

    }

    private void deleteLibraryTreeItem(String libUUID) {
        // Besides the tree node and its map entry, also drops the UUID from the app's
        // active-library list.
        TreeItem<LibraryTreeItem> libraryTreeItem =  librariesTreeItems.get(libUUID);
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        librariesTreeItems.remove(libUUID);
        librariesTree.getSelectionModel().select(null);
        MementoApp.removeActiveLibrary(libUUID);
    }

    public void refresh(ActionEvent actionEvent) {
        // The service restarts, cancelling any fetch still in progress. An open library view also
        // pulls its entries, so both the list and the entries refresh.
        updateLibraryListService.restart();
        if( contentController instanceof LibraryController) {
            ((LibraryController) contentController).pullEntries();
        }
    }

    /**
     * Null unless the selected node holds a library; the descriptor is returned even when no local
     * copy exists.
     */
    private LibraryDescriptor3 getSelectedLibrary() {
        TreeItem item = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        return item != null && item.getValue() instanceof LibraryTreeItem ? ((LibraryTreeItem)item.getValue()).cloudDescriptor : null;
    }

    private Dashboard getSelectedDashboard() {
        TreeItem item = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        return item != null && item.getValue() instanceof DashboardTreeItem ? ((DashboardTreeItem)item.getValue()).dashboard : null;
    }

    private LocalLibrary getSelectedLocalLibrary() {
        LibraryDescriptor3 descriptor = getSelectedLibrary();
        // Returns null for a library that has not been downloaded yet; many bindings use this to
        // require a local copy.
        return descriptor != null ? Database.DB.libraries().get(descriptor.mModel.mUUID) : null;
    }

    /**
     * A library with no local copy opens the download view. Otherwise the password check runs, and
     * the library view opens and consumes any pending entry UUID, so that entry is selected only
     * once. The status source is keyed by the library UUID, which is the key that
     * onLibraryOperationEvent uses.
     */
    public void openLibrary(LibraryDescriptor3 cloudDescriptor){
        log.info("Open cloud library, title: " + cloudDescriptor.mModel.mTitle +", id: " + cloudDescriptor.mModel.mUUID);
        LocalLibrary localLibrary = Database.DB.libraries().get(cloudDescriptor.mModel.mUUID );
        if( localLibrary == null){
            openMainContent("/views/download_library.fxml",
                    o1 -> {((DownloadLibraryController)o1).setCloudDescriptor(cloudDescriptor);});
        }else {
            // If the password dialog is cancelled, the content is already cleared and the status
            // source stays unchanged.
            if( !checkEncryptedLibraryPass(localLibrary)) return;

            openMainContent("/views/library.fxml", o1 -> ((LibraryController)o1).init(localLibrary, selectEntryUUID.getAndSet(null)));
        }
        // Requests garbage collection after the previous view has been replaced.
        System.gc();
        setCurrentStatusSource(cloudDescriptor.mModel.mUUID);
    }

    private boolean checkEncryptedLibraryPass(LocalLibrary localLibrary) {
        // Prompts only when the library is encrypted and the stored current password is not
        // accepted. The entered password decrypts the library key, and a new key item built from
        // it is persisted.
        if( localLibrary.isEncrypted() && !localLibrary.getLibKey().isRightCurrentPass()){
            EnterLibraryPassDialog dialog = new EnterLibraryPassDialog(localLibrary.getLibKey().getPassHash());
            Optional<String> result = dialog.showAndWait();
            if( !result.isPresent()){
                clearContent();
                return false;
            }
            localLibrary.setLibKey(LibraryKeyItem.create(localLibrary.getLibKey().getLibraryKeyDecrypted(result.get())));
            localLibrary.persist();
        }
        return true;
    }

    /**
     * Holds an entry UUID between showEntry and the next openLibrary, which reads and clears it in
     * one step.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>();

    public void showEntry(Entry entry){
        selectEntryUUID.set(entry.getUUID());
        // The library opens through the selection listener. If that library node is already
        // selected, no change fires and the UUID stays pending until the library is opened next.
        librariesTree.getSelectionModel().select(librariesTreeItems.get(entry.getLibUUID()));
    }

    public void showLibrary(String libUUID) {
        librariesTree.getSelectionModel().select(librariesTreeItems.get(libUUID));
    }

    /**
     * Controller of the view now in the content pane, or null when the pane is empty; it is the
     * one subscribed to the event bus.
     */
    private Object contentController;

    /**
     * Steps, in order: drop the old controller's bus subscription, load the view and replace the
     * pane's children, record the new controller, give it the back-reference, run the init
     * function, rebuild the menus, then subscribe it. Subscribing last means event handlers never
     * see a controller that is only half set up.
     */
    private Object openMainContent(String resource, Consumer<Object> initFunction){
        if( contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        // Thin builds adjust the loader before the view is loaded.
        if( MementoBuild.type == MementoBuild.MementoBuildType.THIN){
            new ThinFXMLLoaderCustomizer().customize(loader);
        }
        try {
            libraryContainer.getChildren().setAll((Node) loader.load());
        } catch (IOException e) {
            // A failing view load is turned into an unchecked exception rather than being left to
            // the caller.
            throw new RuntimeException("Can't load fxml " + resource, e);
        }
        contentController = loader.getController();
        if( contentController instanceof IMainControllerChildren){
            ((IMainControllerChildren)contentController).setMainController(this);
        }
        if( initFunction != null){
            initFunction.accept(contentController);
        }
        customizeMainMenu(contentController);

        MementoApp.app.getEventBus().subscribe(contentController);
        return contentController;
    }

    public void clearContent(){
        if( contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        libraryContainer.getChildren().clear();
        contentController = null;
        // Passing null empties the Edit, Data and View menus, which the bindings from initialize
        // then hide.
        customizeMainMenu(contentController);
    }

    public void customizeMainMenu(Object controller){
        // Menus are cleared on every view change, so items from the previous view never remain.
        // The new controller adds its own only if it implements IMainMenuCustomizer.
        mainMenuEdit.getItems().clear();
        mainMenuData.getItems().clear();
        mainMenuView.getItems().clear();

        if( controller != null && controller instanceof IMainMenuCustomizer){
            ((IMainMenuCustomizer)controller).customizeMainMenu(mainMenuEdit, mainMenuData, mainMenuView);
        }
    }

    /**
     * When true at the moment the search node opens, the search is limited to the library that was
     * shown just before; openSearch resets it each time.
     */
    private AtomicBoolean searchByLibrary = new AtomicBoolean(false);

    private void openSearch() {
        // The library UUID has to be read before openMainContent replaces the library controller
        // with the search controller.
        String searchLibraryFilterUUID = searchByLibrary.getAndSet(false) && contentController instanceof LibraryController
                ? ((LibraryController)contentController).getLibrary().getUuid() : null;
        SearchController controller = (SearchController) openMainContent("/views/search.fxml", null);
        if( searchLibraryFilterUUID != null){
            controller.setFilterLibrary(searchLibraryFilterUUID);
        }
        setCurrentStatusSource("search");
    }

    /**
     * Runs after FXML injection and before setCloudLibs, so it only wires menus, bindings and the
     * event bus; the tree does not exist yet.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLanguageMenuItem();

        // Binding managed to visible keeps the hidden console from taking space in the layout.
        console.managedProperty().bind(console.visibleProperty());
        MementoApp.app.getEventBus().subscribe(this);
        updateLibraryListService.setOnSucceeded(this::onUpdateLibrariesList);
        // Each of these menus shows only while it has items, which the current content controller
        // supplies.
        mainMenuData.visibleProperty().bind(Bindings.isNotEmpty(mainMenuData.getItems()));
        mainMenuView.visibleProperty().bind(Bindings.isNotEmpty(mainMenuView.getItems()));
        mainMenuEdit.visibleProperty().bind(Bindings.isNotEmpty(mainMenuEdit.getItems()));
        pricingMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        usersManagerMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        customizeMainMenu(null);

        mainMenuBetaChannel.setSelected(MementoApp.app.getUserConfigHelper().isBetaChannel());
        mainMenuBetaChannel.selectedProperty().addListener((observable, oldValue, newValue) ->
                { MementoApp.app.getUserConfigHelper().setBetaChannel(newValue);} );

        MementoThemeSettings theme = MementoApp.app.getUserConfigHelper().getTheme();
        bootstrapTheme.setSelected( theme.getTheme() == MementoTheme.BOOTSTRAP );
        classicTheme.setSelected( theme.getTheme() == MementoTheme.CLASSIC  );

    }

    private void initLanguageMenuItem() {
        ToggleGroup toggleGroup = new ToggleGroup();
        // Languages are listed by their names in the current UI language and sorted by those
        // names. An item is selected when its language code matches the current one, so region
        // variants of that language also match.
        Locale currentLang = LanguageManager.GET.getLangLocale();

        languageMenuItem.getItems().addAll(Arrays.stream(LanguageManager.GET.getLanguages())
                .sorted(Comparator.comparing(l -> l.getDisplayLanguage(currentLang))).map((locale) -> {
            RadioMenuItem item = new RadioMenuItem(locale.getDisplayLanguage(currentLang));
            item.setToggleGroup(toggleGroup);
            item.setSelected(currentLang.getLanguage().equals(locale.getLanguage()));
            item.setOnAction(event -> onChangeLanguage(locale));
            return item;
        }).collect(Collectors.toList()));
    }

    /**
     * Stores the chosen language, then returns to the login screen so the window is built again in
     * that language.
     */
    private void onChangeLanguage(Locale locale) {
        LanguageManager.GET.selectLang(locale);
        MementoApp.app.gaEventHit("config", "lang", locale.getLanguage());
        MementoApp.app.gotoLogin();
    }

    /**
     * Captures the selected library and the expanded groups before emptying the roots, because
     * clearing drops the selection and newly built group nodes start collapsed. Dashboards,
     * search, catalog and public nodes are kept.
     */
    private void onUpdateLibrariesList(WorkerStateEvent workerStateEvent) {
        this.cloudLibs = new ArrayList<>(updateLibraryListService.getValue().getLibraries());
        MementoApp.updateActiveLibraries(cloudLibs);
        sortLibs();
        LibraryDescriptor3 selectedLibrary = getSelectedLibrary();
        Set<Long> expandedGroups = getExpandedGroups();
        myLibrariesRoot.getChildren().clear();
        sharedLibrariesRoot.getChildren().clear();
        // Storage is updated before the tree is rebuilt, so the lite and free checks see the new
        // plan.
        setStorageSpace(updateLibraryListService.getValue().getUserStorage());
        buildLibrariesTreeContent(updateLibraryListService.getValue().getLibrariesGroups());
        // The library is selected again by UUID. Because the node is a new object, the selection
        // listener fires and the library view reloads. A library that no longer exists yields
        // null, which clears the selection.
        if( selectedLibrary != null){
            librariesTree.getSelectionModel().select(librariesTreeItems.get(selectedLibrary.mModel.mUUID));
        }
        // Groups that were deleted on the server are skipped by the containsKey filter.
        expandedGroups.stream().filter(groupsTreeItems::containsKey)
                .forEach(id -> groupsTreeItems.get(id).setExpanded(true));

        if( contentController instanceof UpgradeStorageController){
            ((UpgradeStorageController)contentController).setCurrentPlan(storage);
        }
    }

    /**
     * Returns group ids, not nodes, because the nodes are rebuilt and only the ids survive a
     * refresh.
     */
    private Set<Long> getExpandedGroups() {
        return groupsTreeItems.values().stream().filter(TreeItem::isExpanded)
                .map(g -> g.getValue().group.getId()).collect(Collectors.toSet());
    }

    private void sortLibs(){
        cloudLibs.sort(getLibraryDescriptorComparator());
    }

    private Comparator<LibraryDescriptor3> getLibraryDescriptorComparator() {
        // Compares titles with a collator rather than by raw character codes, so sorting follows
        // the language's alphabetical rules.
        return (o1, o2) -> TextUtils.compareWithCollator(o1.mModel.mTitle, o2.mModel.mTitle);
    }

    /**
     * Returns null when no library is selected, when the library has no local copy (the download
     * view opens instead), or when the password prompt is cancelled.
     */
    public LibraryController reopenLibrary() {
        LibraryDescriptor3 library = getSelectedLibrary();
        if( library != null){
            openLibrary(library);
            return contentController instanceof LibraryController ? (LibraryController)contentController : null;
        }
        return null;
    }

    /**
     * Status of one source, such as a library UUID or a view name like "search". Events may update
     * it while another source is shown, and the status bar picks it up when that source becomes
     * current.
     */
    public static class StatusDescription{
        public StringProperty text = new SimpleStringProperty();
        public BooleanProperty progress = new SimpleBooleanProperty();
        public SimpleObjectProperty<Image> iconImage = new SimpleObjectProperty<>();
        public SimpleObjectProperty<IConsoleBuilder> consoleBuilder = new SimpleObjectProperty<>();

        public void set(LibraryOperationEvent event) {
            text.set(event.getText());
            progress.set(event.isProgress());
            iconImage.set(event.getIcon());
            consoleBuilder.set(event.getConsoleBuilder());
        }
    }

    /**
     * Supplied by an operation event. It fills the console list and its title when the user clicks
     * the status "more" link.
     */
    public interface IConsoleBuilder{
        void customizeConsoleList(ListView listView);
        String getConsoleTitle();
    }

    /**
     * One status object per source key, created on first use and never removed, so each source
     * keeps its last status across view changes.
     */
    private ConcurrentMap<String, StatusDescription> statusMap = new ConcurrentHashMap<>();
    /**
     * Each call rebinds the status-bar controls to this source's properties, which replaces the
     * previous bindings. The "more" handler reads this description's console builder when it is
     * clicked.
     */
    public void setCurrentStatusSource(String sourceKey){
        StatusDescription statusDescription = getStatusDescription(sourceKey);
        statusText.textProperty().bind(statusDescription.text);
        statusProgress.visibleProperty().bind(statusDescription.progress);
        statusIcon.imageProperty().bind(statusDescription.iconImage);
        statusIcon.visibleProperty().bind(statusDescription.iconImage.isNotNull());
        statusMore.visibleProperty().bind(statusDescription.consoleBuilder.isNotNull());
        statusMore.setOnAction(event -> {
            consoleList.getItems().clear();
            statusDescription.consoleBuilder.get().customizeConsoleList(consoleList);
            consoleTitle.setText(statusDescription.consoleBuilder.get().getConsoleTitle());
            console.setVisible(true);
        });
    }

    /**
     * Gets or creates the status for a key; synchronized so that two callers cannot both create
     * one for the same key.
     */
    synchronized private StatusDescription getStatusDescription(String sourceKey){
        StatusDescription status = statusMap.get(sourceKey);
        if( status == null){
            status = new StatusDescription();
            statusMap.put(sourceKey, status);
        }
        return status;
    }

    /**
     * The storage limit is shown in a readable unit, taken from the storage model of the last
     * setStorageSpace call.
     */
    @Handler
    public void onFullStorageEvent(FullStorageEvent event) {
        new CloudLimitDialog("limit.storage.title",
                        String.format(CommonStrings.getString("limit.storage.text"), FileUtils.byteCountToDisplaySize(storage.getMax())))
                .showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Logs out only while a session exists, so a logout event without a session does nothing.
     */
    @Handler
    public void onLogoutEvent(LogoutEvent event) {
        if( MementoAPI.GET.isHaveSession()){
            logout(null);
        }
    }

    /**
     * Opens the upgrade view only for a button whose data is APPLY; any other button in the limit
     * dialogs just closes them.
     */
    private Consumer<ButtonType> ifPresentOpenUpgrade() {
        return (buttonType -> { if( buttonType.getButtonData() == ButtonBar.ButtonData.APPLY) openUpgrade(); })    ;
    }

    /**
     * Events are keyed by library UUID. The update is posted to the JavaFX thread because the
     * properties may be bound to status-bar controls.
     */
    @Handler
    public void onLibraryOperationEvent(LibraryOperationEvent event) {
        Platform.runLater(() -> getStatusDescription(event.getLibUUID()).set(event));
    }

    @Handler
    public void onUpdateStorageEvent(UpdateStorageEvent event) {
        setStorageSpace(event.getStorage());
    }

    /**
     * A new library clears the selection and reloads the list from the server. For other changes,
     * an open library view refreshes locally first. The tree node then gets a descriptor and icon
     * rebuilt from the changed library, if that library is in the tree.
     */
    @Handler
    public void onChangeLibraryEvent(ChangeLibraryEvent event) {
        if( event.isNewLibrary()){
            librariesTree.getSelectionModel().select(null);
            refresh(null);
            return;
        }

        if( event.isLocally() && contentController instanceof LibraryController){
            ((LibraryController)contentController).refreshLocally(event.getLibrary());
        }

        LocalLibrary library = event.getLibrary();
        TreeItem<LibraryTreeItem> treeItem = librariesTreeItems.get(library.getUuid());
        if( treeItem != null) {
            treeItem.setValue(new LibraryTreeItem(library.updateDescriptor(treeItem.getValue().cloudDescriptor)));
            treeItem.setGraphic(new ImageView(LibraryIconLoader.GET.loadLibraryIcon(library, 16)));
        }
    }

    /**
     * Selecting the library opens it through the listener. The shortcut item is passed on only if
     * the view now showing is that library; a download view or a different library ignores it.
     */
    @Handler
    public void onShortcutsWidgetEvent(ShortcutsWidgetEvent event) {
        showLibrary(event.getLibraryUUID());
        if( (contentController instanceof LibraryController) &&
                ((LibraryController)contentController).getLibrary().getUuid().equals(event.getLibraryUUID())){
            ((LibraryController)contentController).libraryWidgetShortcut(event.getItem());
        }
    }

    /**
     * Lite mode applies only when the desktop version is "lite" and the account is not corporate.
     * The percentage uses long arithmetic and whole-number division: 262,144,000 bytes used of a
     * 1,073,741,824-byte limit gives 26,214,400,000 / 1,073,741,824 = 24, shown as 24%, next to
     * "250 MB" and "1 GB".
     */
    public void setStorageSpace(UserStorageModel3 storage) {
        MementoApp.app.setLite( "lite".equals(storage.getDesktopVersion()) && !MementoAPI.GET.isCorporate());
        this.storage = storage;
        storageSpaceLabel.setText(String.format(CommonStrings.getString("cloud_storage_space"),
                FileUtils.byteCountToDisplaySize(storage.getUsed()),
                String.valueOf((int)(storage.getUsed() * 100L / storage.getMax())) + "%",
                FileUtils.byteCountToDisplaySize(storage.getMax()) ));

    }

    /**
     * Compares against the literal plan name "FREE", and corporate accounts never count as free;
     * onNewLibrary uses this for the library limit.
     */
    public boolean isFree(){
        return storage.getPlan().equals("FREE") && !MementoAPI.GET.isCorporate();
    }

}
