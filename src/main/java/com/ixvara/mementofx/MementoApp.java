/*
 * Boots the JavaFX desktop client and drives its window flow. start sets up logging, the user
 * config, bundled settings, client settings, string resources and the image cache, then shows a
 * splash stage; the splash callback opens login, and the login callback loads the main view into
 * the primary stage. After that it opens, reuses and centers secondary stages for editing or
 * viewing entries and libraries, and for modal entry selection. State is shared through the static
 * app reference assigned in start, the user config Properties, an event bus and a static set of
 * active library UUIDs, while stop shuts down background services and singletons.
 */
package com.ixvara.mementofx;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.CloudFilesManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.client.MementoServerProfile;
import com.ixvara.mementofx.controllers.EditLibraryController;
import com.ixvara.mementofx.controllers.IControllerStageCustomizer;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SelectEntryController;
import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.stages.BulkEditEntriesStage;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.EditLibraryStage;
import com.ixvara.mementofx.stages.ViewEntryStage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.UserConfigHelper;
import com.ixvara.mementofx.widgets.ScriptWidgetBuilder;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.engio.mbassy.bus.MBassador;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MementoApp extends Application {

    private final static Logger log = Logger.getLogger(MementoApp.class.getName());
    private Stage mainStage;

    /**
     * Assigned first thing in start, so postEvent and any code reaching the instance through this
     * field only work once the application has launched.
     */
    public static MementoApp app;

    /**
     * Bus shared across the UI; postEvent dispatches on it, and openSelectEntry unsubscribes its
     * picker controller from it after use.
     */
    private MBassador<Object> eventBus = new MBassador<>();

    /**
     * Bundled build settings loaded from /settings.properties in start; writeAppInfoToLog reads
     * version, build_number and build_time from here.
     */
    Properties prop = new Properties();

    /**
     * Preferences read from config.properties in the app directory, including window geometry and
     * log_level; the helper below is built on this same object, and onCloseMainStage puts geometry
     * here before calling saveUserConfig, which delegates to that helper.
     */
    private final Properties userConfig = new Properties();
    private final UserConfigHelper userConfigHelper = new UserConfigHelper(userConfig);

    private boolean lite;
    /**
     * Holds server-side limits; gotoMain copies the user's maximum single-file size into it after
     * login.
     */
    private MementoServerProfile mementoServerProfile = new MementoServerProfile();
    /**
     * UUIDs of active libraries; updateActiveLibraries swaps in a whole new set, while
     * removeActiveLibrary and getActiveLibraries work on the current one, which is handed out
     * without copying.
     */
    private static Set<String> activeLibraries = new HashSet<>();

    public static void main( String[] args ) {
        // Lets requests made through the JDK's HttpURLConnection set headers it restricts by
        // default; it is set before launch so it is in place before any connection is opened.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        setUncaughtExceptionHandler();
        launch( args );
    }

    /**
     * Any exception that no thread catches is moved onto the FX thread, logged, shown in an
     * ExceptionDialog and then ends the platform; a failure while showing the dialog is swallowed
     * so Platform.exit still runs.
     */
    private static void setUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Platform.runLater(() -> {
            log.log(Level.SEVERE, e.getMessage(), e);
            try {
                new ExceptionDialog(e).showAndWait();
            } catch (Exception ignored) {
            }
            Platform.exit();
        }));
    }

    /**
     * Order matters: app is published first for static access, logging is configured before the
     * user config so the user's log_level is applied after readConfiguration instead of being
     * reset by it, and settings are loaded before writeAppInfoToLog reads the version from them.
     * Any failure is logged and shown in a dialog, and the splash screen is then never shown.
     */
    @Override
    public void start( Stage primaryStage ) throws Exception {
        try {
            app = this;
            initLogs();
            loadUserConfig();
            prop.load(getClass().getResourceAsStream("/settings.properties"));
            writeAppInfoToLog();
            new MementoClientSettings(userConfig).apply();
            CommonStrings.GET.init(new CommonStringResourcesProvider());
            initImageLoader();
            setupMainStage(primaryStage);
            gotoSplashScreen();
        } catch (Throwable ex) {
            log.log(Level.SEVERE, null, ex);
            new ExceptionDialog(ex).showAndWait();
        }
    }

    /**
     * Configures the shared image loader with an unbounded disk cache under cache/images in the
     * app directory, file names taken from the MD5 of each key, and disk and memory caching on by
     * default for every display.
     */
    private void initImageLoader() {
        File cacheDir = new File(SystemUtils.getAppDir().getPath() +
                File.separator + "cache" + File.separator + "images");

        // Memory cache size is a fifth of the maximum heap but never below 10485760: a
        // 1,000,000,000-byte heap gives 200,000,000, while a 40,000,000-byte heap gives 8,000,000,
        // so the floor of 10485760 is used.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder()
                .diskCache(new UnlimitedDiskCache(cacheDir, new Md5FileNameGenerator()))
                .memoryCache(new LruMemoryCache(Math.max(10485760, (int) (Runtime.getRuntime().maxMemory() / 5))))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().
                        cacheOnDisk(true).cacheInMemory(true).build())
                .build());
    }

    /**
     * Logs one line with build version, build number and time, JRE version, VM name and maximum
     * heap in readable form, then a second line with the JavaFX runtime version.
     */
    private void writeAppInfoToLog() {
        log.info("Memento Database Desktop " + getProperties().getProperty("version") +
                " Build " + getProperties().getProperty("build_number") +
                " " + getProperties().getProperty("build_time") +
                " JRE: " + System.getProperty("java.version") +
                " JVM: " + ManagementFactory.getRuntimeMXBean().getVmName() +
                " " + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory())
        );
        log.info("JavaFX version: " + System.getProperty("javafx.runtime.version"));
    }

    public void setupMainStage(Stage primaryStage) {
        this.mainStage = primaryStage;
        mainStage.setResizable(true);
        mainStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
        mainStage.setOnCloseRequest(this::onCloseMainStage);

        //ui position
        if (BooleanUtils.toBoolean(userConfig.getProperty("main_window_maximized", "true"))) {
            // Maximized is the default when main_window_maximized is absent or reads as true.
            mainStage.setMaximized(true);
        } else {
            // The string defaults apply only when a key is absent; a stored value that does not
            // parse becomes 0, so a main_window_width of "abc" gives a width of 0.
            mainStage.setX(NumberUtils.toInt(userConfig.getProperty("main_window_x", "0")));
            mainStage.setY(NumberUtils.toInt(userConfig.getProperty("main_window_y", "0")));
            mainStage.setWidth(NumberUtils.toInt(userConfig.getProperty("main_window_width", "1150")));
            mainStage.setHeight(NumberUtils.toInt(userConfig.getProperty("main_window_height", "800")));
        }
    }

    /**
     * Snapshot of all currently open windows that are Stages; the open methods scan it to find an
     * existing window for the same entry or library.
     */
    private List<Stage> getStages() {
        return Window.getWindows().stream()
                .filter(Stage.class::isInstance)
                .map(Stage.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Entry editors get a close notification dialog, entry viewers are closed and other stages are
     * left as they are; the main window geometry is then saved unless the window is minimized.
     */
    private void onCloseMainStage(WindowEvent windowEvent) {
        for (Stage stage : getStages()) {
            if (stage instanceof EditEntryStage) {
                ((EditEntryStage) stage).showCloseNotificationDialog();
            } else if (stage instanceof ViewEntryStage) {
                stage.close();
            }
        }
        // Coordinates of -32000 or less are treated like the iconified state, and returning here
        // skips saveUserConfig entirely, so the file keeps the geometry from the previous save.
        if (mainStage.isIconified() || mainStage.getX() <= -32000 || mainStage.getY() <= -32000) { //skip iconify state
            return;
        }
        // Size and position are truncated to int, so a width of 1150.7 is stored as "1150"; when
        // maximized, the size and position saved are the ones the stage reports in that state.
        userConfig.put("main_window_maximized", BooleanUtils.toStringTrueFalse(mainStage.isMaximized()));
        userConfig.put("main_window_width", String.valueOf((int) mainStage.getWidth()));
        userConfig.put("main_window_height", String.valueOf((int) mainStage.getHeight()));
        userConfig.put("main_window_x", String.valueOf((int) mainStage.getX()));
        userConfig.put("main_window_y", String.valueOf((int) mainStage.getY()));
        saveUserConfig();
    }

    /**
     * With no config.properties, userConfig stays empty so every getProperty default applies, and
     * log levels stay as logging.properties set them; a read failure is only logged.
     */
    private void loadUserConfig() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        if (!configFile.exists()) {
            return;
        }

        try (FileInputStream inStream = new FileInputStream(configFile)) {
            userConfig.load(inStream);
            initLogLevel();
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't load user config from " + configFile.getPath(), e);
        }
    }

    /**
     * Level.parse accepts a level name or an integer value; a bad value is logged and the current
     * levels stay. Each handler is set as well because handlers filter records by their own level,
     * so lowering only the root logger would still let the handlers drop finer records.
     */
    private void initLogLevel() {
        if (userConfig.containsKey("log_level")) {
            try {
                Level level = Level.parse(userConfig.getProperty("log_level"));
                Logger rootLogger =  LogManager.getLogManager().getLogger("");
                rootLogger.setLevel(level);
                for (Handler handler : rootLogger.getHandlers()) {
                    handler.setLevel(level);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse log level", e);
            }
        }
    }

    public void saveUserConfig() {
        userConfigHelper.save();
    }

    public Properties getUserConfig() {
        return userConfig;
    }

    public UserConfigHelper getUserConfigHelper() {
        return userConfigHelper;
    }

    /**
     * The logs directory is created before the bundled logging configuration is read; forceMkdir
     * throws if it cannot be created, which sends start straight to its catch.
     */
    private void initLogs() throws IOException {
        FileUtils.forceMkdir(new File(SystemUtils.getAppDir(), "logs"));

        LogManager.getLogManager().readConfiguration(
                MementoApp.class.getResourceAsStream( "/logging.properties" )
        );
    }

    /**
     * Releases resources after the toolkit stops: cloud files, triggers, model cache, image loader
     * and search are stopped, the three script executors get shutdown, so tasks already queued may
     * still finish, and idle pooled HTTP connections are evicted.
     */
    @Override
    public void stop() throws Exception {
        super.stop();
        CloudFilesManager.GET.stop();
        TriggersManager.INSTANCE.stop();
        ModelCache.INSTANCE.stop();
        JavaScriptSource.executorService.shutdown();
        ScriptDownloader.downloadService.shutdown();
        ScriptWidgetBuilder.scriptExecutor.shutdown();
        ImageLoader.getInstance().stop();
        Search.GET.close();
        HttpClientHelper.okClient.connectionPool().evictAll();
    }

    /**
     * The splash stage is separate from the main stage, and its controller callback closes it and
     * moves on to login. initTheme runs after loadScene because the scene only exists once
     * loadScene sets it; errors are only logged.
     */
    public void gotoSplashScreen() {
        try {
            Stage splashStage = new Stage();
            splashStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
            splashStage.sizeToScene();
            splashStage.centerOnScreen();
            splashStage.setResizable(false);

            SplashScreenController splashScreenController = (SplashScreenController) loadScene(splashStage, "/views/splashscreen.fxml" );
            splashScreenController.init(() -> {
                splashStage.close();
                gotoLogin();
            });
            initTheme(splashStage.getScene());
            splashStage.show();
        } catch (Exception ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Also reached from changeTheme to rebuild the UI; the main stage is hidden first so only the
     * login window shows. On success the callback receives the libraries result, closes login and
     * loads the main view.
     */
    public void gotoLogin() {
        try {
            if (mainStage.isShowing()) {
                mainStage.hide();
            }

            gaPageView("login");

            Stage loginStage = new Stage();
            loginStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
            loginStage.sizeToScene();
            loginStage.centerOnScreen();
            loginStage.setResizable(false);
            loginStage.setTitle(CommonStrings.getString("login_title"));

            LoginController login = (LoginController) loadScene(loginStage, "/views/login.fxml");
            login.init(myLibraries -> {
                loginStage.close();
                gotoMain(myLibraries);
            });
            initTheme(loginStage.getScene());
            loginStage.show();
        } catch (Exception ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loading main.fxml replaces the main stage's scene, so each login starts with a fresh
     * MainController; the storage limit is copied before that controller is created.
     */
    private void gotoMain(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        gaPageView("main");
        mementoServerProfile.setMaxOneFileSize(myLibraries.getUserStorage().getMaxOneFileSize());
        MainController mainController = (MainController) loadScene(mainStage, "/views/main.fxml");
        mainController.setCloudLibs(myLibraries);
        initTheme(mainStage.getScene());
        mainStage.show();
    }

    /**
     * Applies the theme from the user config; every scene and dialog this class creates passes
     * through here.
     */
    public void initTheme(Scene scene) {
        userConfigHelper.getTheme().initScene(scene);
    }

    /**
     * Dialogs are themed through the scene of their dialog pane.
     */
    public void initTheme(Dialog<?> dialog) {
        initTheme(dialog.getDialogPane().getScene());
    }


    /**
     * Needs mainStage from setupMainStage; the title becomes, for example, "Memento Database Pro -
     * " followed by the user name.
     */
    public void setLite(boolean lite) {
        this.lite = lite;
        mainStage.setTitle("Memento Database " + (lite ? "Lite" : "Pro") +  " - " + MementoAPI.GET.getUserName());
    }

    /**
     * Reuses an open editor whose entry has the same UUID and brings it to the front instead of
     * opening a second editor for that entry; returns whichever stage ends up shown.
     */
    public Stage openEditEntry(LocalLibrary library, Entry entry) {
        EditEntryStage editStage = (EditEntryStage) getStages().stream().filter(s -> s instanceof EditEntryStage &&
                ((EditEntryStage) s).getEntry().getUUID().equals(entry.getUUID())).findFirst().orElse(null);
        if (editStage != null) {
            editStage.toFront();
        } else {
            editStage = createEditEntryStage(library, entry);
            editStage.show();
        }

        return editStage;
    }

    /**
     * Edits the library with its current field templates, looked up by the library's UUID.
     */
    public void openEditLibrary(LocalLibrary library) {
        openEditLibrary(library, ModelUtils.getFieldsMap(library.getUuid()).values());
    }

    /**
     * Opens a fresh library with no fields; the consumer gives the controller the target group id,
     * or null when no group is given.
     */
    public void openNewLibrary(LibrariesGroupModel3 group) {
        createEditLibraryStage(LocalLibrary.create(), Collections.emptyList(),
                c -> c.setTargetGroupId(group != null ? group.getId() : null)).show();
    }

    /**
     * At most one edit window per library UUID; the given fields are used only when a new stage
     * has to be created.
     */
    public EditLibraryStage openEditLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        EditLibraryStage editStage = (EditLibraryStage) getStages().stream().filter(s -> s instanceof EditLibraryStage &&
                ((EditLibraryStage) s).getLibrary().getUuid().equals(library.getUuid())).findFirst().orElse(null);
        if (editStage != null) {
            editStage.toFront();
        } else {
            editStage = createEditLibraryStage(library, fields, null);
            editStage.show();
        }
        return editStage;
    }

    /**
     * Viewers are not deduplicated, so each call opens a new stage.
     */
    public void openViewEntry(LocalLibrary library, Entry entry) {
        createViewEntryStage(library, entry).show();
    }

    /**
     * Centered over the main stage using the scene size the stage constructor produced, then
     * themed; the caller decides when to show it.
     */
    public EditEntryStage createEditEntryStage(LocalLibrary library, Entry entry) {
        gaPageView("edit_entry");
        EditEntryStage editStage = new EditEntryStage(library, entry);
        centerSubStage(editStage, editStage.getScene());
        initTheme(editStage.getScene());
        return editStage;
    }

    public void openBulkEditEntriesStage(LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields) {
        gaPageView("bulk_edit_entries");
        BulkEditEntriesStage editEntriesStage = new BulkEditEntriesStage(library, entries, fields);
        initTheme(editEntriesStage.getScene());
        centerSubStage(editEntriesStage, editEntriesStage.getScene());
        editEntriesStage.show();
    }

    /**
     * The controller receives the library and fields before the scene is built, then the stage is
     * sized, titled and centered. The optional consumer runs last, before theming and before any
     * show, so it can adjust the controller; null skips it.
     */
    public EditLibraryStage createEditLibraryStage(LocalLibrary library, Collection<FieldTemplate> fields, Consumer<EditLibraryController> controllerConsumer) {
        gaPageView("edit_library");

        EditLibraryStage editStage = new EditLibraryStage(library);
        setStageLibraryIcon(library, editStage);

        FXMLLoaderHelper<EditLibraryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_library.fxml");
        EditLibraryController controller = loaderHelper.getController();
        controller.setLibrary(library, fields);

        // Initial scene is 1000 by 700, while the stage can shrink only down to 800 by 500.
        Scene editScene = new Scene(loaderHelper.getLayout(), 1000, 700);

        editStage.setMinHeight(500);
        editStage.setMinWidth(800);
        // A null or empty title, as with a newly created library, falls back to the localized
        // library.new string.
        editStage.setTitle(StringUtils.isEmpty(library.getTitle()) ? CommonStrings.getString("library.new") : library.getTitle());
        editStage.setScene(editScene);

        centerSubStage(editStage, editScene);

        if (controllerConsumer != null) {
            controllerConsumer.accept(controller);
        }

        initTheme(editScene);
        return editStage;
    }

    public Stage createViewEntryStage(LocalLibrary library, Entry entry) {
        ViewEntryStage viewStage = new ViewEntryStage(library, entry);
        centerSubStage(viewStage, viewStage.getScene());
        initTheme(viewStage.getScene());
        return viewStage;
    }

    private void setStageLibraryIcon(LocalLibrary library, Stage viewStage) {
        // Replaces the stage icons with the library's own icon loaded at 48 pixels.
        viewStage.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
    }

    /**
     * Centers the sub-scene over the main stage: with the main stage at x 100 and 1150 wide and a
     * scene 1000 wide, x becomes 100 + 150 / 2 = 175. A scene larger than the main stage gives a
     * negative offset, putting it left of or above the main stage.
     */
    private void centerSubStage(Stage subStage, Scene subScene) {
        subStage.setX(mainStage.getX() + (mainStage.getWidth() - subScene.getWidth()) / 2.);
        subStage.setY(mainStage.getY() + (mainStage.getHeight() - subScene.getHeight()) / 2.);
    }

    /**
     * The owner is the window of the node that fired the event, with no filter and with multiple
     * selection.
     */
    public List<Entry> openSelectEntry(String libUUID, ActionEvent event) {
        return openSelectEntry(libUUID, ((Node) event.getSource()).getScene().getWindow(), null);
    }

    public List<Entry> openSelectEntry(String libUUID, Window window, Predicate<Entry> selectionFilter) {
        return openSelectEntry(libUUID, window, selectionFilter, true);
    }

    /**
     * Blocks until the modal picker closes, then returns what the user selected. A library UUID
     * missing from the local database shows an error alert and returns an empty list without
     * opening the picker.
     */
    public List<Entry> openSelectEntry(String libUUID, Window window, Predicate<Entry> selectionFilter, boolean multiple) {
        gaPageView("select_entry");

        FXMLLoaderHelper<SelectEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/select_entry_list.fxml");
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        if (library == null) {
            new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
            return Collections.emptyList();
        }

        loaderHelper.getController().setLibrary(library);
        loaderHelper.getController().setSelectionFilter(selectionFilter);
        loaderHelper.getController().setSelectionMode(multiple);

        // Preferred size 350 by 600 and minimum 350 by 300; this call returns only after the
        // picker window closes.
        showModalSubStage(
                window,
                loaderHelper.getLayout(),
                library.getTitle(),
                new Point2D(350, 600),
                new Point2D(350, 300));

        List<Entry> entries = loaderHelper.getController().getSelectedEntries();
        // Unsubscribed after the selection is read, so the closed picker's controller stops
        // receiving bus events.
        app.getEventBus().unsubscribe(loaderHelper.getController());
        return entries;
    }

    /**
     * Window-modal, so only the owner window is blocked; showAndWait makes the call itself wait
     * until the stage closes.
     */
    public void showModalSubStage(Window owner, Parent root, String title, Point2D size, Point2D minSize) {
        Scene selectScene = new Scene(root, size.getX(), size.getY());

        Stage selectStage = new Stage();
        selectStage.setTitle(title);
        selectStage.setScene(selectScene);
        selectStage.initModality(Modality.WINDOW_MODAL);
        selectStage.initOwner(owner);
        selectStage.setMinWidth(minSize.getX());
        selectStage.setMinHeight(minSize.getY());

        centerSubStage(selectStage, selectScene);
        initTheme(selectScene);
        selectStage.showAndWait();
    }

    /**
     * Loads an FXML view with the app's string bundle, sets it as the stage's new scene and
     * returns its controller for the caller to cast. THIN builds get an extra loader
     * customization, and a controller implementing IControllerStageCustomizer may adjust the
     * stage. An IOException is rethrown unchecked, and the stream is closed in every case.
     */
    private Object loadScene(Stage stage, String fxml) {
        log.info("Show scene content from " + fxml);

        FXMLLoader loader = new FXMLLoader();

        InputStream in = MementoApp.class.getResourceAsStream(fxml);

        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(MementoApp.class.getResource(fxml));
        loader.setResources(UIUtils.getStringResourceBundle());

        if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
            new ThinFXMLLoaderCustomizer().customize(loader);
        }

        Parent page;
        try {
            page = loader.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        Scene scene = new Scene(page);
        stage.setScene(scene);

        Object controller = loader.getController();
        if (controller instanceof IControllerStageCustomizer) {
            ((IControllerStageCustomizer) controller).customizeStage(stage);
        }

        return controller;
    }

    public Properties getProperties() {
        return prop;
    }

    public MBassador<Object> getEventBus() {
        return eventBus;
    }

    public void gaPageView(String title) {
    }

    public void gaEventHit(String cat, String action, String label) {
    }

    /**
     * Publishes synchronously: now() delivers to subscribers on the calling thread before
     * returning. Needs app, which start assigns.
     */
    public static void postEvent(Object message) {
        app.getEventBus().post(message).now();
    }

    public boolean isLite() {
        return lite;
    }

    public MementoServerProfile getMementoServerProfile() {
        return mementoServerProfile;
    }

    /**
     * Replaces the set with the UUIDs of the given descriptors; repeated UUIDs collapse into one.
     */
    public static void updateActiveLibraries(List<LibraryDescriptor3> libraries) {
        activeLibraries = libraries.stream().map(l -> l.mModel.mUUID).collect(Collectors.toSet());
    }

    public static boolean isActiveLibrary(String libUUID) {
        return activeLibraries.contains(libUUID);
    }

    public static Set<String> getActiveLibraries() {
        return activeLibraries;
    }

    public static void removeActiveLibrary(String libUUID) {
        activeLibraries.remove(libUUID);
    }

    public static void openHelp(String cat) {
        // Opens the help site with the category appended as the ht_kb query value.
        URIUtils.openURI("http://help.app.example/?ht_kb=" + cat);
    }

    /**
     * Only a different theme triggers a change; it is stored through the helper and the UI is
     * rebuilt by going back through login, which hides the main window.
     */
    public void changeTheme(MementoTheme theme) {
        if (getUserConfigHelper().getTheme().getTheme() != theme) {
            getUserConfigHelper().setTheme(theme);
            gaEventHit("config", "theme", theme.name());
            gotoLogin();
        }
    }

    public Stage getMainStage() {
        return mainStage;
    }
}
