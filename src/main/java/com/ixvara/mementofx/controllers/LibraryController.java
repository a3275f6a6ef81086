/*
 * Runs the JavaFX screen for one open library. init wires a LoadEntriesService, an aggregation
 * service, a widgets service and a validation service to the FXML controls, then starts the first
 * load. Each finished load goes through onLoadEntries, which replaces the shared entries list,
 * field map, UUID-to-position index and comments, then restores selection and view state. Bus
 * handlers, filter, sort, search and menu actions mostly change a setting on loadService and
 * restart it, so most changes return through onLoadEntries. Delete, restore and reorder patch
 * entries and entriesIndexMap in place instead. init must run before any handler, since the
 * handlers dereference library, loadService and entriesListView.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.CalcAggregationService;
import com.ixvara.mementofx.client.CopyEntryService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.ValidationEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.PrefilledEntriesDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.WidgetView;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.mementofx.workplace.WorkplaceLibraryDeletedNode;
import com.ixvara.mementofx.workplace.WorkplaceWidget;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.SegmentedButton;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.dialog.ProgressDialog;
import org.jetbrains.annotations.NotNull;

/**
 * A BorderPane that is also the FXML Initializable controller, a main-menu customizer and a child
 * of MainController. initialize binds layout properties, and init(LocalLibrary, String) attaches
 * everything that depends on a library.
 */
public class LibraryController extends BorderPane implements Initializable, IMainMenuCustomizer, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(LibraryController.class.getName());

    public NotificationPane notificationPane;
    public StackPane entriesContainer;
    public VBox aggregationLiteLimit;
    public Label loadEntriesError;
    public Button actionButton;
    public Separator actionButtonSeparator;
    public MenuButton actionMenuButton;
    public ToolBar entryActionToolbar;
    public VBox entryComments;
    public Button printButton;
    public MenuButton printButtonMenu;
    public ToolBar entryRevisionToolbar;
    public RadioMenuItem layerTypeList;
    public RadioMenuItem layerTypeMap;
    public RadioMenuItem layerTypeTable;
    public ToggleGroup layerTypeToggleGroup;
    public MenuButton layersButton;
    public RadioMenuItem layerTypeCalendar;
    public SplitPane splitPane;
    public BorderPane entriesPane;
    public BorderPane commentsPane;
    public Pane searchPane;
    public CustomTextField searchField;
    public ProgressIndicator searchProgress;
    public StackPane actionButtonPane;
    public Label quickFilterTitle;
    public HBox quickFilter;
    public VBox nonUniquePane;
    public CheckComboBox<Object> searchFieldsFilter;
    public VBox entryPane;
    public Pane filterTabsPane;
    public SegmentedButton filterTabsButtons;
    public MenuButton createEntryMenu;
    public VBox widgetsPane;
    public ToolBar rightToolbar;
    public BorderPane borderPane;
    public VBox widgetsContainer;
    public ScrollPane filterTabsScrollPane;

    @FXML NonUniqueEntriesController nonUniquePaneController;
    @FXML EntryActionToolbarController entryActionToolbarController;
    @FXML EntryRevisionToolbarController entryRevisionToolbarController;
    @FXML EntryCommentsController entryCommentsController;
    @FXML LibraryCommentsController commentsPaneController;

    @FXML Button createButton;
    @FXML FlowPane aggregationPane;
    @FXML TabPane statusFilterTabs;

    @FXML ProgressIndicator loadEntriesProgress;
    @FXML AnchorPane entryContainer;
    @FXML Button sortButton;
    @FXML MenuButton filterButton;

    public ToolBar widgetsToolbar;
    private LocalLibrary library;
    /**
     * Replaced as a whole by each load result. It is read when creating empty or prefilled
     * entries, when building filter, sort, group and search dialogs, and when bulk editing.
     */
    private Map<String, FieldTemplate> fields = new HashMap<>();
    /**
     * Final, so the same observable list is shared with the entries view, the validation service,
     * the report menu and the CSV export. Loads update it with setAll, never by reassignment.
     */
    private final ObservableList<Entry> entries = FXCollections.observableArrayList();
    /**
     * Replaced by each load result and patched by updateEntriesPosIndex and changeEntryOrder.
     * Comment filtering, selection restore and reordering all look entries up here by UUID.
     */
    private Map<String, Integer> entriesIndexMap = new HashMap<>(); //key=entryUUID, value=position
    private LoadEntriesService loadService;
    private CalcAggregationService calcAggregationService;
    private LoadLibraryWidgetsService widgetsService;
    private EntryLayoutBuilder entryLayoutBuilder;

    private ObservableSet<String> favorites;
    private LibraryAccessManager accessManager;
    private IEntriesView entriesListView;
    private MainController mainController;
    /**
     * Filled from each load, with newer comments prepended by onAddCommentEvent. The library
     * comments pane receives a filtered, time-sorted view of this list rather than the list
     * itself.
     */
    private final ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();
    private ValidationEntriesService validationEntriesService;
    /**
     * Whether this list is empty decides which is shown: the plain create button or the create
     * menu with one item per prefilled template.
     */
    private final ObservableList<PrefillEntry> prefilled = FXCollections.observableArrayList();
    private final ObservableList<Widget> widgets = FXCollections.observableArrayList();

    @FXML LibraryWidgetsToolbarController widgetsToolbarController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The user data of each status tab must be the name of an EntriesStatusFilter constant,
        // because valueOf throws for any other string.
        statusFilterTabs.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            changeStatusFilter(EntriesStatusFilter.valueOf((String) newValue.getUserData()));
        });

        // Binding managed to visible makes a hidden node give up its layout space. Here the
        // aggregation pane hides itself whenever it has no children.
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());
        searchPane.managedProperty().bind(searchPane.visibleProperty());
        quickFilter.managedProperty().bind(quickFilter.visibleProperty());
        filterTabsPane.managedProperty().bind(filterTabsPane.visibleProperty());

        createEntryMenu.managedProperty().bind(createEntryMenu.visibleProperty());
        createButton.managedProperty().bind(createButton.visibleProperty());
        // Exactly one of the two create controls is visible: the button when there are no
        // prefilled templates, the menu when there is at least one.
        createButton.visibleProperty().bind(Bindings.isEmpty(prefilled));
        createEntryMenu.visibleProperty().bind(Bindings.isNotEmpty(prefilled));

        widgetsPane.managedProperty().bind(widgetsPane.visibleProperty());

        // The toolbar's minimum width follows the larger of the border pane's height and the
        // toolbar's own preferred width.
        rightToolbar.minWidthProperty().bind(Bindings.max(borderPane.heightProperty(), rightToolbar.prefWidthProperty()));

        filterTabsScrollPane.visibleProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.managedProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.prefViewportHeightProperty().bind(filterTabsPane.heightProperty());
    }

    @Handler
    public void onChangeReportsEvent(ChangeReportsEvent e) {
        // Only events for the library shown here rebuild the print button or menu and the report
        // button on the action toolbar.
        if (e.getLibUUID().equals(library.getUuid())) {
            optionReportsMenu();
            //options action toolbar
            entryActionToolbarController.optionReportButton(library, entriesListView.getSelectedEntry());
        }
    }


    @Handler
    public void onAddCommentEvent(AddCommentEvent e) {
        if (e.getLibraryId().equals(library.getUuid())) {
            // New comments go to the front of the list. The comments pane still shows them in
            // creation-time order through its sorted view.
            comments.add(0, e.getComment());
        }
    }


    @Handler
    public void onChangeCommentEvent(ChangeCommentEvent e) {
        if (e.getLibraryId().equals(library.getUuid())) {
            e.update(comments);
        }
    }


    @Handler
    public void onChangeEntryOrderEvent(ChangeEntryOrderEvent e) {
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {
            // Only positions from the lower end of the move onward can change. A move from 5 to 2
            // reindexes positions 2 to the end, and a move from 2 to 5 does the same.
            ManualSortHelper.setOrderTimeBetween(entries, e.getTo());
            updateEntriesPosIndex(Math.min(e.getFrom(), e.getTo()));
        }

    }


    @Handler
    public void onSetLibraryQuickFilterEvent(SetLibraryQuickFilterEvent e) {
        if (e.getLibUUID().equals(library.getUuid())) {
            if (e.getFilter() != null) {
                quickFilter.setVisible(true);
                quickFilterTitle.setText(e.getFilter().getName());
            } else {
                quickFilter.setVisible(false);
            }

            // setQuickFilter returns the service, so the filter change and the reload happen in
            // one chain. A null filter removes the quick filter.
            loadService.setQuickFilter(e.getFilter()).restart();
        }
    }


    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {
            // A list-only change redraws the one entry in place and refreshes the card if that
            // entry is selected. Any other change reloads everything and reselects the changed
            // entry through setSelectEntryUUID.
            if (e.isOnlyRefreshList()) {
                entriesListView.refresh(e.getEntry());
                if (entriesListView.getSelectedEntry().get() != null && entriesListView.getSelectedEntry().get().equals(e.getEntry())) {
                    openViewEntry(e.getEntry());
                }
                // Uniqueness is revalidated only when the library enforces unique names or the
                // changed field is marked unique.
                if (library.getOptions().mUniqueNames || (e.getChangeField() != null && e.getChangeField().isUnique())) {
                    validationEntriesService.restart();
                }
            } else {
                loadService.setSelectEntryUUID(e.getEntry().getUUID());
                loadService.restart();
            }
        }
        // This runs outside the library check, so change events from any library reach the
        // link-to-entry fields of the card shown here.
        Entry entry = getSelectedEntry();

        if (entry != null && entryLayoutBuilder != null) {
            LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
        }
    }

    @Handler
    public void onPushEntriesCompleteEvent(PushEntriesCompleteEvent e) {
        // Only events for this library refresh the history view of the entry comments, and only
        // when that controller was injected.
        if (e.getLibUUID().equals(library.getUuid()) && entryCommentsController != null) {
            entryCommentsController.updateHistoryIfOpen();
        }
    }


    @Handler
    public void onRefreshLibraryEvent(RefreshLibraryEvent e) {
        if (e.getLibrary().getUuid().equals(library.getUuid())) {
            entriesListView.refresh();
        }
    }

    @Handler
    public void onReloadCurrentLibraryEvent(ReloadCurrentLibraryEvent e) {
        // Filter tabs are rebuilt before reloading because auto tabs come from the current choice
        // fields and the stored filters.
        optionFilterTabs();
        loadService.restart();
    }


    @Handler
    public void onPullEntriesEvent(PullEntriesEvent e) {
        if (!e.getLibUUID().equals(library.getUuid())) return;

        // A new access right carried by the event is applied before the reload, so the reloaded
        // list and the bindings use the updated rights.
        if (e.getRight() != null && accessManager != null) {
            accessManager.setRight(e.getRight());
        }

        loadService.restart();
    }

    @Handler
    public void onShowNotificationEvent(ShowNotificationEvent e) {
        notificationPane.show(e.getMessage());
    }

    /**
     * The view must already be created by obtainEntriesView. Every selection change reopens the
     * entry card for the newly selected entry, which may be null.
     */
    private void initEntriesListView() {
        Node node = entriesListView.init(entries, library, accessManager);
        // Index 0 places the view at the bottom of the StackPane, so later children such as the
        // error label and the progress indicator are drawn above it.
        entriesContainer.getChildren().add(0, node);

        entriesListView.getSelectedEntry().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));
    }

    private IEntriesView obtainEntriesView(LocalLibrary library) {
        // The stored view type for this library, such as list, table, calendar or map, decides
        // which IEntriesView implementation is created.
        return Database.DB.getEntriesViewType(library.getUuid()).createView(library);
    }

    /**
     * Order matters here. The view is created first because LibraryAccessManager takes its
     * selected entries, and loadService must exist before the option methods read its tab filter.
     * The non-null selectEntryUUID is stored before start so the first load can select that entry.
     */
    public void init(LocalLibrary library, String selectEntryUUID) {
        this.entriesListView = obtainEntriesView(library);
        this.library = library;

        loadPrefilledEntries(library);
        loadWidgets(library);

        accessManager = new LibraryAccessManager(library, entriesListView.getSelectedEntries());
        favorites = FXCollections.observableSet(Database.DB.favorites(library.getUuid()));

        calcAggregationService = new CalcAggregationService(accessManager);
        calcAggregationService.setOnSucceeded(this::onCalcAggregations);

        // The first load starts with the library's saved sort options and its current stored
        // filter, which may be null.
        loadService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), getCurrentFilter());
        // The service receives a predicate that marks which fields force a recalculation. See
        // isRecalculateField.
        loadService.setCalcFieldFilter(this::isRecalculateField);
        loadService.setOnSucceeded(event -> onLoadEntries());
        loadService.setOnFailed(this::onLoadEntriesFailed);

        widgetsService = new LoadLibraryWidgetsService(library.getUuid());
        widgetsService.setOnSucceeded(this::onLoadWidgets);

        widgetsToolbarController.setLibrary(library, this::updateWidgets);
        widgetsToolbar.managedProperty().bind(widgetsToolbar.visibleProperty());
        // Only the owner sees the widgets toolbar. Its managed binding lets it collapse when
        // hidden.
        widgetsToolbar.setVisible(accessManager.isOwner());

        // The error label appears whenever the last load left an exception. onLoadEntriesFailed
        // sets its text.
        loadEntriesError.visibleProperty().bind(loadService.exceptionProperty().isNotNull());

        validationEntriesService = new ValidationEntriesService(library, entries);
        validationEntriesService.setOnSucceeded(this::onValidationEntries);

        if (selectEntryUUID != null) {
            loadService.setSelectEntryUUID(selectEntryUUID);
        }

        // The library's encryptor is registered before the first load starts.
        if (library.isEncrypted()) {
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }

        initEntriesListView();
        // The first load uses start. Every later reload calls restart on the same service.
        loadService.start();

        optionFiltersMenu();
        optionFilterTabs();
        optionReportsMenu();
        optionViewTypeMenu();
        optionCreateEntryMenu();

        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());

        // The add item is visible when the selection is not exactly one entry, or when that one
        // entry is not a favorite. With two entries selected, both add and remove show. With one
        // favorite selected, only remove shows.
        visibleAddToFavorite.bind(Bindings.createBooleanBinding(
                () -> getSelectedEntries().size() != 1 ||
                        (getSelectedEntry() != null && !favorites.contains(getSelectedEntry().getUUID())), getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));

        visibleRemoveFromFavorite.bind(Bindings.createBooleanBinding(
                () -> getSelectedEntries().size() != 1 ||
                        (getSelectedEntry() != null && favorites.contains(getSelectedEntry().getUUID())), getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));


        createButton.disableProperty().bind(Bindings.not(accessManager.canCreate()));
        createEntryMenu.disableProperty().bind(Bindings.not(accessManager.canCreate()));

        // Delete and restore are disabled when nothing is selected or the right is missing. Edit
        // uses the same selection test with the edit right.
        deleteEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canDelete())));
        editEntriesDisable.bind(Bindings.or(Bindings.isEmpty(getSelectedEntries()), Bindings.not(accessManager.canEdit())));
        restoreEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canEdit())));

        actionMenuButton.managedProperty().bind(actionMenuButton.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());
        // The action pane keeps layout space while either the single action button or the action
        // menu is visible.
        actionButtonPane.managedProperty().bind(Bindings.or(actionButton.visibleProperty(), actionMenuButton.visibleProperty()));

        optionEntryActionToolbar();
        optionEntryComments();

        // The predicate keeps library-level comments, whose entryId is "root", and comments whose
        // entry is in the current load. Sorting by createTime gives oldest first.
        commentsPaneController.init(
                library,
                comments.filtered(c -> "root".equals(c.entryId) || entriesIndexMap.containsKey(c.entryId)).sorted((o1, o2) -> Longs.compare(o1.createTime, o2.createTime)),
                this);

        optionActionMenu();

        // The time this library was opened is stored and committed right away.
        Database.DB.librariesAccessTime().put(library.getUuid(), new Date().getTime());
        Database.DB.commit();

        optionsDividers();

        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            // trimToNull turns a blank query into null, so clearing the field reloads without a
            // query. The 250 is passed to the service's restart.
            loadService.setQuery(StringUtils.trimToNull(newValue)).restart(250);
        });
        searchProgress.visibleProperty().bind(loadService.runningProperty());

        searchFieldsFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener<? super Integer>) this::onSearchFieldsFilterChanged);
        // The first item of the check combo is a plain string. FieldTemplate items show their
        // title, and other items fall back to toString.
        searchFieldsFilter.setConverter(TextUtils.creteStringConverter(o -> o instanceof FieldTemplate ? ((FieldTemplate) o).getTitle() : (o != null ? o.toString() : null)));

        nonUniquePaneController.init(nonUniquePane, library.getUuid());

        entryPane.managedProperty().bind(entryPane.visibleProperty());
        // A hidden entry card is squeezed to a maximum width of 1 and a minimum of 0. A shown card
        // gets a minimum width of 300 and an unlimited maximum.
        entryPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            entryPane.setMaxWidth(newValue ? Integer.MAX_VALUE : 1);
            entryPane.setMinWidth(newValue ? 300 : 0);
        });

        // This is deferred to a later pulse because the lookup finds the divider nodes that the
        // split pane's skin creates. While the card is hidden, the dividers ignore the mouse.
        Platform.runLater(() -> splitPane.lookupAll(".split-pane-divider").forEach(
                div -> div.mouseTransparentProperty().bind(entryPane.visibleProperty().not())
        ));

        //register accelerators
        Platform.runLater(this::optionKeyAccelerators);
    }

    /**
     * Only widgets whose builder supports updates are collected, keyed by widget UUID.
     * Collectors.toMap throws if two views share a UUID.
     */
    private Map<String, WidgetView> getWidgetUpdatableNodes() {
        return widgetsContainer.getChildren().stream()
                .filter(n -> n instanceof WidgetView).map(n -> (WidgetView) n)
                .filter(n -> n.getWidgetItem().getWidget().getType().builder().isSupportUpdate())
                .collect(Collectors.toMap(n -> n.getWidgetItem().getWidget().getUuid(), n -> n));
    }

    /**
     * An existing view is reused when its widget UUID matches and update accepts the new item.
     * Otherwise a new WidgetView replaces it. Read-only widgets get no edit, delete or copy
     * callbacks.
     */
    private void onLoadWidgets(WorkerStateEvent workerStateEvent) {
        Map<String, WidgetView> widgetNodes = getWidgetUpdatableNodes();

        widgetsContainer.getChildren().clear();
        widgetsContainer.getChildren().addAll(widgetsService.getValue().stream().map(
                wi -> {
                    WidgetView wv;

                    if (widgetNodes.containsKey(wi.getWidget().getUuid())) {
                        wv = widgetNodes.get(wi.getWidget().getUuid());
                        if (!wv.update(wi)) {
                            wv = new WidgetView(wi);
                        }
                    } else {
                        wv = new WidgetView(wi);
                    }

                    if (!wi.isReadonly()) {
                        setWidgetMenuCallback(wv);
                    }

                    return wv;
                }).collect(Collectors.toList()));
    }

    /**
     * Edit and copy both open EditWidgetDialog, and any confirmed result reloads the widgets.
     * Delete asks for confirmation first.
     */
    private void setWidgetMenuCallback(WidgetView wv) {
        wv.setOnEditListener(
                w -> new EditWidgetDialog(w.widget).showAndWait().ifPresent(b -> updateWidgets())
        );
        wv.setOnDeleteListener(
                w -> {
                    Widget wd = wv.getWidgetItem().getWidget();
                    Alert alert = UIUtils.createDeleteConfirmationDialog();
                    alert.setContentText(String.format(CommonStrings.getString("widgets.delete.confirmation"), wd.getTitle()));

                    if (alert.showAndWait().get() == ButtonType.OK) {
                        wd.delete();

                        // The deletion is also recorded as a workplace node for this library and
                        // pushed to the server, then the widget list is reloaded.
                        new WorkplaceLibraryDeletedNode(new WorkplaceWidget(w.widget)).commit(library.getUuid());
                        new PushWorkplaceService(library).start();

                        updateWidgets();
                    }
                }
        );
        wv.setOnCopyListener(
                w -> {
                    Widget copy = ClassUtils.deepCopy(w.getWidget());
                    // The copy goes after the last widget: stored orders 1, 3 and 7 give 8, and no
                    // widgets give 1. The UUID is cleared so the copy does not reuse the source's
                    // identity.
                    copy.setOrder(Database.DB.widgets(library.getUuid()).values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
                    copy.setUuid(null);
                    new EditWidgetDialog(copy).showAndWait().ifPresent(b -> updateWidgets());
                }
        );

    }

    private void updateWidgets() {
        widgetsService.restart();
    }

    /**
     * Divider positions are stored as whole percentages. The defaults 50 and 100 give 0.5 and 1.0,
     * and a stored 65 gives 0.65. The second divider sits at 1.0 while widgets are hidden.
     */
    private void optionsDividers() {
        Map<String, Integer> libraryOptions = Database.DB.libraryOptionsInt(library.getUuid());

        double pos1 = libraryOptions.getOrDefault("library_layouts_divider_position_1", 50) / 100.0;
        double pos2 = libraryOptions.getOrDefault("library_layouts_divider_position_2", 100) / 100.0;
        boolean widgetsVisible = libraryOptions.getOrDefault("library_widgets_visible", 0) == 1;

        splitPane.setDividerPositions(pos1, widgetsVisible ? pos2 : 1.0);

        widgetsPane.setVisible(widgetsVisible);

        SplitPane.setResizableWithParent(widgetsPane, false);

        splitPane.getDividers().get(0).positionProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // The fraction is truncated to a percentage, so 0.657 is stored as 65.
                    // lateCommit is used rather than commit because this fires on every drag step.
                    Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_1", (int) (newValue.doubleValue() * 100.0));
                    Database.DB.lateCommit();
                });

        splitPane.getDividers().get(1).positionProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // While the widgets pane is hidden, the second divider is pinned to the right
                    // edge and its position is not saved.
                    if (!widgetsPane.visibleProperty().get()) {
                        splitPane.getDividers().get(1).setPosition(1.0);
                        return;
                    }
                    Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_2", (int) (newValue.doubleValue() * 100.0));
                    Database.DB.lateCommit();
                });

        widgetsPane.visibleProperty().addListener((observableValue, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_widgets_visible", newValue ? 1 : 0);
            Database.DB.lateCommit();
        });
    }

    /**
     * This toggles the widgets pane and resets both dividers, to 0.5 and 0.8 when shown or 0.5 and
     * 1.0 when hidden. The divider listeners from optionsDividers then save the new values.
     */
    public void showWidgets(ActionEvent actionEvent) {
        boolean visible = !widgetsPane.visibleProperty().get();
        widgetsPane.setVisible(visible);
        splitPane.setDividerPositions(0.5, visible ? 0.8 : 1.0);
    }

    /**
     * Templates use their natural ordering, so PrefillEntry must be Comparable. loadWidgets relies
     * on the same for Widget.
     */
    private void loadPrefilledEntries(LocalLibrary library) {
        prefilled.clear();
        prefilled.addAll(
                Database.DB.prefilled(library.getUuid())
                        .values()
                        .stream()
                        .sorted()
                        .collect(Collectors.toList()));
    }

    private void loadWidgets(LocalLibrary library) {
        widgets.clear();
        widgets.addAll(
                Database.DB.widgets(library.getUuid())
                        .values()
                        .stream()
                        .sorted()
                        .collect(Collectors.toList()));
    }

    private void optionKeyAccelerators() {
        if (entriesContainer.getScene() != null) {
            entriesContainer.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::pullEntries);
        }
    }

    /**
     * The fraction is stored as a truncated whole percentage under its own key, and the write is
     * committed late.
     */
    private void saveLayoutsDividerPosition(double newValue) {
        Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position", (int) (newValue * 100.0));
        Database.DB.lateCommit();

    }

    /**
     * True when the field is one of the library's grouping fields, or when AggrBuilder produces at
     * least one aggregation item for it alone.
     */
    private boolean isRecalculateField(FieldTemplate template) {
        //напрямую влияет на группировку
        return library.getGroupOptions().getFields().contains(template.getUuid()) ||
                (new AggrBuilder(Collections.singletonList(template)).getAggrItems().size() > 0);
    }

    /**
     * The revision toolbar needs a selection and a revision being shown. The action toolbar needs
     * a selection and the revision toolbar hidden, so at most one of the two is visible.
     */
    public void optionEntryActionToolbar() {
        entryRevisionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryCommentsController.isVisibleRevision()));
        entryRevisionToolbarController.setRevertCallback(event ->
                EntryOperationUtils.revert(entryCommentsController.currentRevision().get()));

        entryActionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryRevisionToolbar.visibleProperty().not()));
        entryActionToolbarController.init(library, accessManager, entriesListView.getSelectedEntry(), visibleAddToFavorite.not());
        entryRevisionToolbarController.init(accessManager);

        // Each toolbar callback acts on the single selected entry, wrapped in a one-element list
        // where the helper expects a list.
        entryActionToolbarController.setDeleteCallback(e -> deleteEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setEditCallback(e -> MementoApp.app.openEditEntry(library, getSelectedEntry()));
        entryActionToolbarController.setRestoreCallback(e -> restoreEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setCopyCallback(e -> copyEntry(getSelectedEntry()));
        entryActionToolbarController.setAddToFavoriteCallback(e -> addToFavorites(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setRemoveFromFavoriteCallback(e -> removeFromFavorites(Collections.singletonList(getSelectedEntry())));
    }

    public void optionEntryComments() {
        entryComments.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryCommentsController.init(library, entriesListView.getSelectedEntry(), comments);

        ((TitledPane) entryComments.lookup("#commentsPane")).minHeightProperty().bind(Bindings.max(200, ((Pane) entryComments.getParent()).heightProperty().multiply(0.4f)));

        // Picking a revision in the comments renders that revision in the entry container. A null
        // revision is ignored here.
        entryCommentsController.currentRevision().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) showRevision(newValue);
        });
    }

    private void showRevision(EntryRevision newValue) {
        entryContainer.getChildren().setAll(
            entryLayoutBuilder.build(newValue)
        );
    }

    /**
     * The failure is logged with its cause, and the message is shown through the error label. Both
     * the progress indicator and the list are hidden until a later load succeeds.
     */
    private void onLoadEntriesFailed(WorkerStateEvent event) {
        log.log(Level.SEVERE, "Can't load entries", event.getSource().getException());
        loadEntriesError.setText(String.format(CommonStrings.getString("load_entries_error"), event.getSource().getException().getMessage()));
        loadEntriesProgress.setVisible(false);
        entriesListView.setVisible(false);
    }

    private ObservableList<Entry> getSelectedEntries() {
        return entriesListView.getSelectedEntries();
    }

    /**
     * The pane is rebuilt from scratch, with a lock icon first for encrypted libraries. Lite mode
     * shows only the first aggregation line and reveals the limit notice when more than one line
     * exists.
     */
    private void onCalcAggregations(WorkerStateEvent workerStateEvent) {
        aggregationPane.getChildren().clear();
        if (library.isEncrypted()) {
            ImageView lockImage = new ImageView("/images/toolbar/lock-16.png");
            Tooltip.install(lockImage, new Tooltip(CommonStrings.getString("encryption.tooltip")));
            aggregationPane.getChildren().add(lockImage);
        }

        aggregationPane.getChildren().addAll(
                calcAggregationService.getValue().stream().limit(MementoApp.app.isLite() ? 1 : 100).map(Label::new).collect(Collectors.toList()));

        aggregationLiteLimit.setVisible(MementoApp.app.isLite() && calcAggregationService.getValue().size() > 1);
        aggregationLiteLimit.managedProperty().bind(aggregationLiteLimit.visibleProperty());
    }

    /**
     * The card is cleared and the list is hidden during the reload. onLoadEntries shows the list
     * again and then pulls from the server.
     */
    private void changeStatusFilter(EntriesStatusFilter filter) {
        openViewEntry(null);
        entriesListView.visible().set(false);
        entriesListView.onChangeStatusFilter();

        loadEntriesProgress.setVisible(true);
        loadService.setStatusFilter(filter);
        loadService.restart();
    }

    /**
     * Returns null when no filter is set. A UUID that is missing from the stored filters also
     * yields null.
     */
    private LibraryFilter getCurrentFilter() {
        return library.getFilterUUID() != null ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
    }

    /**
     * One action becomes a single button with a tooltip and an optional icon. Several actions fill
     * the menu. With none, both controls are hidden.
     */
    private void optionActionMenu() {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIBRARY_CONTEXT);
        actionButton.setVisible(actions.size() == 1);
        actionMenuButton.setVisible(actions.size() > 1);

        if (actions.size() == 1) {
            actionButton.setTooltip(new Tooltip(actions.get(0).getName()));
            actionButton.setOnAction(e -> runScriptAction(actions.get(0)));
            if (actions.get(0).getIcon() != null) {
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(actions.get(0).getIcon(), 16)));
            }
        } else {
            if (actions.size() > 1) {
                actionMenuButton.getItems().setAll(
                        actions.stream().map(action -> {
                            MenuItem mi = new MenuItem(action.getName());
                            mi.setOnAction(e -> runScriptAction(action));
                            if (action.getIcon() != null) {
                                mi.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(action.getIcon(), 16)));
                            }
                            return mi;
                        }).collect(Collectors.toList()));
            }
        }
    }

    /**
     * The script scope gets the current selection. The task is run through run() on the calling
     * thread, and on success a ChangeLibraryEvent for this library is posted at once.
     */
    private void runScriptAction(Trigger action) {
        final ActionScriptScope scriptScope = new ActionScriptScope(library);
        scriptScope.setSelectedEntries(entriesListView.getSelectedEntries());
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent( task -> {
            task.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
            task.run();
        });
    }

    private void optionReportsMenu() {
        ReportTemplatesStorage.optionMenuButtons(library, entries, printButton, printButtonMenu);
    }

    /**
     * Tabs combine stored filters marked as tabs, in their sort order, with auto-tab filters
     * produced by choice fields. The "all" tab is selected when the service has no tab filter.
     * Without any tab filters, the whole tab bar is hidden.
     */
    private void optionFilterTabs() {
        List<LibraryFilter> tabFilters = new ArrayList<>(
                Database.DB.filters(library.getUuid())
                        .values()
                        .stream()
                        .filter(LibraryFilter::isUseAsTab)
                        .sorted()
                        .collect(Collectors.toList()));

        ModelUtils.getFields(library.getUuid())
                .stream()
                .filter(f -> f.getController() instanceof ChoiceFieldControllerBase)
                .filter(f -> ((ChoiceFieldControllerBase)f.getController()).isAutoTabs(f))
                .flatMap(f -> ((ChoiceFieldControllerBase)f.getController()).getAutoTabFilters(f).stream())
                .forEach(tabFilters::add);

        if (tabFilters.isEmpty()) {
            filterTabsPane.setVisible(false);
        } else {
            filterTabsPane.setVisible(true);

            filterTabsButtons.getButtons().clear();
            ToggleButton allTab = new ToggleButton(CommonStrings.getString("filter.tab.all"));
            allTab.setMinWidth(100);
            allTab.getStyleClass().add("first");
            allTab.setUserData("all");
            allTab.setSelected(loadService.getTabFilter() == null);
            // Only selection is handled. Deselection fires when another tab takes over, and that
            // tab's own listener applies its filter.
            allTab.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue) {
                    setCurrentTabFilter(null);
                }
            });
            filterTabsButtons.getButtons().add(allTab);

            tabFilters.forEach(f -> {
                ToggleButton tab = new ToggleButton(f.getName());
                tab.setSelected(loadService.getTabFilter() != null && loadService.getTabFilter().getUuid().equals(f.getUuid()));
                tab.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                    if (newValue) {
                        setCurrentTabFilter(f);
                    }
                });
                tab.setContextMenu(createFilterTabContextMenu(f));
                tab.setMinWidth(100);
                tab.setUserData(f.getUuid());
                // The button count before adding includes the "all" tab. With three filters the
                // counts are 1, 2 and 3, so the tabs get middle, middle and last.
                tab.getStyleClass().add((filterTabsButtons.getButtons().size() == tabFilters.size()) ? "last" : "middle");
                filterTabsButtons.getButtons().add(tab);
            });
        }


    }

    /**
     * Editing from a tab's context menu does not make the filter current. The dialog saves it and
     * reloads with the tab filter unchanged.
     */
    private ContextMenu createFilterTabContextMenu(LibraryFilter filter) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem editItem = new MenuItem(CommonStrings.getString("edit"));
        editItem.setOnAction(event -> openEditFilterDialog(filter, false));
        contextMenu.getItems().add(editItem);

        return contextMenu;
    }

    /**
     * The first item creates an empty entry, followed by a separator and one item per prefilled
     * template in their sorted order.
     */
    private void optionCreateEntryMenu() {
        createEntryMenu.getItems().clear();

        MenuItem createEmptyEntry = new MenuItem(CommonStrings.getString("create_entry"));
        createEmptyEntry.setOnAction(this::createEntry);
        createEntryMenu.getItems().add(createEmptyEntry);

        createEntryMenu.getItems().add(new SeparatorMenuItem());

        prefilled.forEach(p -> {
            MenuItem item = new MenuItem(p.getName());
            item.setOnAction(event -> createEntryByPrefilled(p));
            createEntryMenu.getItems().add(item);
        });
    }

    private void createEntryByPrefilled(PrefillEntry template) {
        // The new entry starts empty for the current fields, the template fills it, and the editor
        // opens. Nothing is saved here.
        Entry e = Entry.createEmpty(fields.values(), library.getUuid());
        template.fill(e);
        MementoApp.app.openEditEntry(library, e);
    }

    /**
     * Edit and delete appear only while a filter is current. They act on the selected radio item,
     * which is the one whose UUID matches library.getFilterUUID(). The "no filter" item is
     * likewise added only then.
     */
    private void optionFiltersMenu() {
        filterButton.getItems().clear();

        final ToggleGroup filterToggle = new ToggleGroup();

        if (library.getFilterUUID() != null) {
            MenuItem editFilterItem = new MenuItem(CommonStrings.getString("filter.edit"));
                    editFilterItem.setOnAction(e -> openEditFilterDialog(
                            (LibraryFilter) filterToggle.getSelectedToggle().getUserData(), true));
            filterButton.getItems().add(editFilterItem);

            MenuItem deleteFilterItem = new MenuItem(CommonStrings.getString("filter.delete"));
            deleteFilterItem.setOnAction(e -> deleteFilter(
                    (LibraryFilter) filterToggle.getSelectedToggle().getUserData()));
            filterButton.getItems().add(deleteFilterItem);

            filterButton.getItems().add(new SeparatorMenuItem());
        }

        Database.DB.filters(library.getUuid()).values().stream().sorted().forEach(f -> {
            RadioMenuItem filterItem = new RadioMenuItem(f.getName());
            filterItem.setOnAction(e -> selectFilter(f));
            filterItem.setToggleGroup(filterToggle);
            filterItem.setUserData(f);
            filterButton.getItems().add(filterItem);

            if (library.getFilterUUID() != null && library.getFilterUUID().equals(f.getUuid())) {
                filterButton.setText(f.getName());
                filterItem.setSelected(true);
            }
        });

        // This check also counts the edit and delete items, so the separator appears whenever any
        // item precedes "new filter".
        if (filterButton.getItems().size() > 0) {
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        MenuItem createItem = new MenuItem(CommonStrings.getString("new_filter"));
        createItem.setOnAction(e -> {
            // In Lite mode checkLiteLimit can refuse, and then no dialog opens.
            if (mainController.checkLiteLimit()) {
                openEditFilterDialog(LibraryFilter.create(), true);
            }
        });
        filterButton.getItems().add(createItem);

        if (library.getFilterUUID() != null) {
            MenuItem noFilterItem = new MenuItem(CommonStrings.getString("filter.no"));
                    noFilterItem.setOnAction(e -> selectFilter(null));
            filterButton.getItems().add(noFilterItem);
        }
    }

    /**
     * Radio states are set before the listeners are attached, so restoring the saved type does not
     * trigger a reopen. Any later selection saves the type and reopens the library.
     */
    private void optionViewTypeMenu() {
        EntriesViewType entriesViewType = Database.DB.getEntriesViewType(library.getUuid());

        layerTypeMap.setSelected(entriesViewType == EntriesViewType.MAP);
        layerTypeList.setSelected(entriesViewType == EntriesViewType.LIST);
        layerTypeCalendar.setSelected(entriesViewType == EntriesViewType.CALENDAR);
        layerTypeTable.setSelected(entriesViewType == EntriesViewType.TABLE);

        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        // Map and calendar options are hidden unless a visible field supports them, or unless that
        // view is already selected.
        layerTypeMap.setVisible(isSupportMapLayout(fields));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields));

        layerTypeMap.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.MAP);
            }
        });
        layerTypeList.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.LIST);
            }
        });
        layerTypeCalendar.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.CALENDAR);
            }
        });
        layerTypeTable.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.TABLE);
            }
        });

        // The button label is the text of whichever layer item is selected, or empty if none is.
        layersButton.textProperty().bind(Bindings.createStringBinding(
                () -> layersButton.getItems().stream()
                        .filter(i -> ((RadioMenuItem) i).isSelected())
                        .map(MenuItem::getText)
                        .findFirst()
                        .orElse(""), layerTypeToggleGroup.selectedToggleProperty()));

    }

    /**
     * Switching the view type replaces this controller, because entriesListView is created once in
     * init.
     */
    private void changeViewType(EntriesViewType map) {
        Database.DB.setEntriesViewType(library.getUuid(), map);
        reopenLibrary();
    }

    /**
     * When search was open, the new controller gets the same query text and an open search pane.
     * This controller is not used after that.
     */
    private void reopenLibrary() {
        LibraryController newController = mainController.reopenLibrary();
        if (newController != null && searchPane.isVisible()) {
            newController.searchField.setText(searchField.getText());
            newController.searchPane.setVisible(true);
        }
    }

    /**
     * After confirmation, the filter is removed from storage and the library falls back to having
     * no current filter.
     */
    private void deleteFilter(LibraryFilter filter) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"), filter.getName()));

        if (alert.showAndWait().get() == ButtonType.OK) {
            Database.DB.filters(library.getUuid()).remove(filter.getUuid());
            selectFilter(null);
        }
    }

    /**
     * The menu is rebuilt only when the filter is switched off or was previously off, because only
     * then does the set of edit, delete and no-filter items change. Going from one filter to
     * another keeps the menu.
     */
    private void selectFilter(LibraryFilter filter) {
        String prevFilterUUID = library.getFilterUUID();
        filterButton.setText(filter != null ? filter.getName() : "");
        setCurrentLibraryFilter(filter);

        if (filter == null || prevFilterUUID == null) {
            optionFiltersMenu();
        }
    }

    /**
     * Saving goes to the stored filters first, and invalidateFilters runs before either restart.
     * The menu and tabs are then rebuilt so that names and tab flags reflect the edit.
     */
    private void openEditFilterDialog(LibraryFilter filter, boolean setAsCurrent) {
        FilterDialog filterDialog = new FilterDialog(filter, accessManager.visibleFields(fields));
        Optional<LibraryFilter> result = filterDialog.showAndWait();

        if (result.isPresent()) {
            LibraryFilter resultFilter = result.get();
            //UI loadService  will be restarted in callback setCurrentLibraryFilter
            Database.DB.filters(library.getUuid()).put(resultFilter.getUuid(), resultFilter);
            if (setAsCurrent) {
                loadService.invalidateFilters();
                setCurrentLibraryFilter(resultFilter);
            } else {
                loadService.invalidateFilters();
                loadService.restart();
            }

            optionFiltersMenu();
            optionFilterTabs();
        }
    }

    private void setCurrentTabFilter(LibraryFilter filter) {
        loadService.setTabFilter(filter);
        loadService.restart();
    }

    /**
     * The current filter UUID is persisted with the library before the reload, so reopening the
     * library later keeps it.
     */
    private void setCurrentLibraryFilter(LibraryFilter filter) {
        library.setFilterUUID(filter != null ? filter.getUuid() : null);
        library.persist();

        loadService.setFilter(filter);
        loadService.restart();
    }

    /**
     * Ignores other libraries. A change to this one is copied into the existing LocalLibrary
     * object, so every holder of that reference sees it.
     */
    public void refreshLocally(LocalLibrary changed) {
        if (changed.getUuid().equals(library.getUuid())) {
            library.copy(changed);
            optionFilterTabs();
            loadService.restart();
        }
    }

    /**
     * This starts a pull for this library and for each slave library once. Seeding the set with
     * this library's UUID skips it if it is listed as its own slave. A UUID with no local library
     * is skipped but still recorded.
     */
    public void pullEntries() {
        new PullEntriesService(library).start();

        Set<String> pullUUIDs = new HashSet<>();
        pullUUIDs.add(library.getUuid());

        for (String slaveLibUUID: ModelUtils.listSlaveLibrariesUUIDs(library.getUuid())) {
            if (pullUUIDs.contains(slaveLibUUID)) continue;
            LocalLibrary slaveLib = Database.DB.libraries().get(slaveLibUUID);

            if (slaveLib != null) {
                new PullEntriesService(slaveLib).start();
            }
            pullUUIDs.add(slaveLibUUID);
        }
    }

    /**
     * Positions are rewritten from fromPos to the end. Keys of entries that are no longer in the
     * list are not removed.
     */
    private void updateEntriesPosIndex(int fromPos) {
        for(int i=fromPos; i< entries.size(); ++i) {
            entriesIndexMap.put(entries.get(i).getUUID(), i);
        }
    }

    /**
     * The view state and the previous selection UUIDs are captured before setAll replaces the
     * entries, and both are restored afterwards.
     */
    private void onLoadEntries() {
        Object listState = entriesListView.onSaveState();
        entriesListView.onSetupFields(loadService.getValue().getFields());

        List<String> prevSelected = getSelectedEntries().stream().map(Entry::getUUID).collect(Collectors.toList());

        entries.setAll(loadService.getValue().getEntries());

        fields = loadService.getValue().getFields();
        // This is assigned before comments.setAll. The comments pane's filter predicate reads this
        // field whenever it runs, so the new comments are matched against the new index.
        entriesIndexMap = loadService.getValue().getEntriesIndex();

        comments.setAll(loadService.getValue().getComments());

        // Manual ordering, and so the up and down items, applies only when sorting is manual and
        // the user can edit some entry.
        manualSort.set(library.getSortOptions().isSortManually() && accessManager.canEditAny().get());

        // The context menu is rebuilt on every load, so bulk script actions and other items
        // reflect the current triggers.
        ContextMenu contextMenu = new ContextMenu(createEntryControlMenuItems());

        entriesListView.onLoadEntries(contextMenu, favorites, fields, comments);

        String selectedEntryUUID = loadService.getAndClearSelectEntryUUID();
        // An explicit select UUID takes priority. Without one, the previous selection is
        // reselected in reverse order, and entries that vanished are skipped. A null UUID fails
        // containsKey, so nothing is selected.
        if ( selectedEntryUUID == null && prevSelected.size() > 0 ) {
            ImmutableList.copyOf(prevSelected).reverse().stream()
                    .filter(entriesIndexMap::containsKey)
                    .forEach(entryUUID -> entriesListView.select(entriesIndexMap.get(entryUUID), entryUUID));

        } else if (entriesIndexMap.containsKey(selectedEntryUUID)) {
            entriesListView.select(entriesIndexMap.get(selectedEntryUUID), selectedEntryUUID);
        }

        entriesListView.onRestoreState(listState);

        // The list is hidden only before the first load and after a status filter change. Those
        // are the loads that reveal it and start a pull from the server.
        if (!entriesListView.visible().get()) {
            entriesListView.visible().set(true);
            loadEntriesProgress.setVisible(false);

            pullEntries();
        }

        // The card builder is recreated on every load. Its callback redraws the card for the entry
        // selected at that moment.
        entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(getSelectedEntry()), "view_entry_layout_type");
        entryLayoutBuilder.setActionToolbarController(entryActionToolbarController);

        optionActionMenu();
        calcAggregation();
        layerTypeMap.setVisible(isSupportMapLayout(fields.values()));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields.values()));

        // The permissions the library's scripts declare are compared with those saved for this
        // library. When more are needed, the user is asked.
        TriggersPermissions requiredPermissions = TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions);
        if (TriggersManager.INSTANCE.getPermissions(library.getUuid()).isRequiredAdditionPermission(requiredPermissions)) {
            showRequiredScriptPermissionsDialog(requiredPermissions);
        }

        nonUniquePaneController.getNonUniqueFields().setAll(loadService.getValue().getNonUniqueFields());
    }

    private void onValidationEntries(WorkerStateEvent workerStateEvent) {
        nonUniquePaneController.getNonUniqueFields().setAll(validationEntriesService.getValue());
    }

    private Alert requiredScriptPermissionsDialog = null;

    /**
     * showAndWait runs a nested event loop, so another load can arrive while the dialog is open.
     * In that case only the open dialog's text is updated. Allow saves the library's declared
     * permissions. Deny returns to the welcome screen. Either way the field is cleared.
     */
    private void showRequiredScriptPermissionsDialog(TriggersPermissions requiredPermissions) {
        if (requiredScriptPermissionsDialog != null) {
            requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") +
                    "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
            return;
        }

        requiredScriptPermissionsDialog = UIUtils.createThemedDialog(Alert.AlertType.WARNING, library.getTitle());

        UIUtils.setDialogIcon(requiredScriptPermissionsDialog,
                LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") +
                "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
        requiredScriptPermissionsDialog.setHeaderText(CommonStrings.getString("scripts.permissions.required.dialog.title"));

        ButtonType allowButton  = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.allow"));
        ButtonType denyButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.deny"));

        requiredScriptPermissionsDialog.getButtonTypes().setAll(denyButton, allowButton);

        if (requiredScriptPermissionsDialog.showAndWait().get() == allowButton) {
            TriggersManager.INSTANCE.savePermissions(library.getUuid(), TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions));
            requiredScriptPermissionsDialog = null;
        } else {
            requiredScriptPermissionsDialog = null;
            mainController.gotoWelcome();
        }
    }

    /**
     * Aggregations are recomputed from the current fields and entries, and the widgets reload
     * alongside them.
     */
    private void calcAggregation() {
        calcAggregationService.calc(fields.values(), entries);
        widgetsService.restart();
    }

    private Entry getSelectedEntry() {
        return entriesListView.getSelectedEntry().get();
    }

    /**
     * Does nothing until the first load has built the card builder. A null entry is passed on to
     * the builder.
     */
    private void openViewEntry(Entry entry) {
        if (entryLayoutBuilder != null) {
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    public void openViewEntryByComment(EntryCommentModel3 comment) {
        clearSelection();
        if (entriesIndexMap.containsKey(comment.entryId)) {
            int index = entriesIndexMap.get(comment.entryId);
            // The index is checked against the list because the map can still hold positions of
            // entries that have moved or been removed.
            if (index < entries.size() && entries.get(index).getUUID().equals(comment.entryId)) {
                entriesListView.select(index, entries.get(index).getUUID());
            }
        }
    }

    public void clearSelection() {
        openViewEntry(null);
        entriesListView.clearSelection();
    }

    /**
     * After confirmation, the options are taken from the dialog itself, not from the Optional's
     * value.
     */
    public void openSortDialog(ActionEvent actionEvent) {
        SortDialog sortDialog = new SortDialog(accessManager.visibleFields(fields), library.getSortOptions());
        Optional<SortOptions> result = sortDialog.showAndWait();

        if (result.isPresent()) {
            setLibrarySortOptions(sortDialog.getSortOptions());
        }
    }

    /**
     * The sort options are persisted with the library before the reload.
     */
    private void setLibrarySortOptions(SortOptions sortOptions) {
        library.setSortOptions(sortOptions);
        library.persist();

        loadService.setSortOptions(library.getSortOptions());
        loadService.restart();
    }

    @Handler
    public void onChangeLibrarySortEvent(ChangeLibrarySortEvent event) {
        if (library.getUuid().equals(event.getLibUUID())) {
            setLibrarySortOptions(event.getSortOptions());
        }
    }

    public void createEntry(ActionEvent event) {
        MementoApp.app.openEditEntry(library, Entry.createEmpty(fields.values(), library.getUuid()));
    }

    /**
     * The copy runs as a background service. On success, the editor opens with the copy, and a
     * failure is only logged. The progress dialog is attached to that service.
     */
    private void copyEntry(Entry entry) {
        final CopyEntryService copyEntryService = new CopyEntryService(entry);
        copyEntryService.setOnSucceeded(
                event -> MementoApp.app.openEditEntry(library, copyEntryService.getValue()));
        copyEntryService.setOnFailed(
                event -> log.log(Level.SEVERE, "Can't copy entry", copyEntryService.getException()));

        final ProgressDialog copyProgressDialog = new ProgressDialog(copyEntryService);
        copyProgressDialog.setTitle(CommonStrings.getString("copy"));
        copyProgressDialog.setHeaderText(null);

        copyEntryService.start();
    }

    /**
     * Only the library's owner may edit its structure. This gates the edit-library, permissions
     * and scripts menu items.
     */
    protected boolean isCanEditLibraryStructure() {
        return library.isOwner();
    }

    /**
     * The edit menu gets the same entry items as the context menu. Import is disabled along with
     * the create button, and export is disabled while the entries are empty. Structure items
     * appear only for the owner.
     */
    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());

        editMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("select_all", new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN),
                        event -> entriesListView.selectAll())
        );

        if (isCanEditLibraryStructure())
            editMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("edit_library", null, e -> MementoApp.app.openEditLibrary(library)),
                    UIUtils.createMenuItem("library.permissions", null, e -> new LibraryPermissionsDialog(library).show()),
                    UIUtils.createMenuItem("library.scripts", null, e -> new LibraryTriggersDialog(library).show())
            );

        editMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("find", new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN),
                        this::openSearchPane)
        );

        dataMenu.getItems().addAll(
                UIUtils.createMenuItem("import.csv", null, event -> {
                    if (mainController.checkLiteLimit()) {
                        CSVImportDialog.open(entriesContainer.getScene().getWindow(), library, event1 -> loadService.restart());
                    }
                }, createButton.disableProperty(), null),
                UIUtils.createMenuItem("export.csv", null, event -> {
                    if (mainController.checkLiteLimit()) {
                        CSVExportDialog.open(entriesContainer.getScene().getWindow(), library, entries);
                    }
                }, Bindings.isEmpty(entries), null)
        );

        // The prefilled templates item is added only when the user can create entries at the time
        // the menu is built.
        if (accessManager.canCreate().get()) {
            dataMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("prefilled", null, this::openPrefilledEntriesDialog)
            );
        }


        // The main-menu view items are bound both ways to the toolbar layer items, so picking
        // either one switches the view through the same listeners.
        RadioMenuItem listViewMenuItem = new RadioMenuItem(layerTypeList.getText());
        listViewMenuItem.selectedProperty().bindBidirectional(layerTypeList.selectedProperty());

        RadioMenuItem calendarViewMenuItem = new RadioMenuItem(layerTypeCalendar.getText());
        calendarViewMenuItem.selectedProperty().bindBidirectional(layerTypeCalendar.selectedProperty());
        calendarViewMenuItem.disableProperty().bind(layerTypeCalendar.visibleProperty().not());

        RadioMenuItem mapViewMenuItem = new RadioMenuItem(layerTypeMap.getText());
        mapViewMenuItem.selectedProperty().bindBidirectional(layerTypeMap.selectedProperty());
        mapViewMenuItem.disableProperty().bind(layerTypeMap.visibleProperty().not());

        RadioMenuItem tableViewMenuItem = new RadioMenuItem(layerTypeTable.getText());
        tableViewMenuItem.selectedProperty().bindBidirectional(layerTypeTable.selectedProperty());

        viewMenu.getItems().addAll(listViewMenuItem, tableViewMenuItem, calendarViewMenuItem, mapViewMenuItem);

        entriesListView.customizeViewMainMenu(viewMenu);

        //display entry card
        CheckMenuItem displayEntryCard = new CheckMenuItem(CommonStrings.getString("view.display_entry_card"));
        // The default is 1, so the entry card shows unless it was turned off.
        displayEntryCard.setSelected((int) Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("library_display_entry_card", 1) == 1);
        displayEntryCard.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_display_entry_card", newValue ? 1 : 0);
            Database.DB.commit();

            // divider positions are fractions of the split pane width
            splitPane.getDividers().get(0).positionProperty().set(newValue ? 0.5 : 1.0);
        });

        // The card's visibility is bound to this check item. unbind removes the earlier binding.
        entryPane.visibleProperty().unbind();
        entryPane.visibleProperty().bind(displayEntryCard.selectedProperty());

        viewMenu.getItems().addAll(
                new SeparatorMenuItem(), displayEntryCard
        );

    }

    /**
     * After the dialog closes, templates are reloaded and the create menu is rebuilt, which also
     * updates which create control is visible.
     */
    private void openPrefilledEntriesDialog(ActionEvent actionEvent) {
        new PrefilledEntriesDialog(library).showAndWait();
        loadPrefilledEntries(library);
        optionCreateEntryMenu();
    }

    /**
     * These properties are bound in init or set on each load, and shared by the toolbar and the
     * menus that createEntryControlMenuItems builds.
     */
    private BooleanProperty visibleAddToFavorite = new SimpleBooleanProperty();
    private BooleanProperty visibleRemoveFromFavorite = new SimpleBooleanProperty();
    private BooleanProperty deleteEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty editEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty restoreEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty manualSort = new SimpleBooleanProperty();

    /**
     * This builds new MenuItem objects on every call, so the context menu and the edit menu each
     * get their own. Item visibility and disabling come from the shared properties above.
     */
    private MenuItem[] createEntryControlMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.addAll(Arrays.asList(
                UIUtils.createMenuItem("create_entry", new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
                        this::createEntry,
                        createButton.disableProperty(),
                        null),
                new SeparatorMenuItem()
        ));

        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.BULK_ACTIONS_CONTEXT);
        if (actions.size() > 0) {
            menuItems.addAll(actions.stream().map(this::createScriptActionMenuItem).collect(Collectors.toList()));
            menuItems.add(new SeparatorMenuItem());
        }

        menuItems.addAll(Arrays.asList(
                UIUtils.createMenuItem("add_to_favorites", null, e -> addToFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(),
                        visibleAddToFavorite),

                UIUtils.createMenuItem("remove_from_favorites", null, e -> removeFromFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(),
                        visibleRemoveFromFavorite),

                UIUtils.createMenuItem("open_in_new_window", null, e -> openInNewWindow(getSelectedEntries()),
                        bindingEntriesListEmpty(),
                        null),

                UIUtils.createSeparatorMenuItem(manualSort),

                UIUtils.createMenuItem("edit_library.field.up", null, e -> changeEntryOrder(getSelectedEntry(),-1), 
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                                Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(0) == getSelectedEntry(), getSelectedEntries())),
                        manualSort),
                UIUtils.createMenuItem("edit_library.field.down", null, e -> changeEntryOrder(getSelectedEntry(),1),
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                                Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(entries.size()-1) == getSelectedEntry(), getSelectedEntries())),
                        manualSort),

                new SeparatorMenuItem(),

                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        e -> {
                            ObservableList<Entry> selected = getSelectedEntries();
                            if (selected.size() == 1) {
                                MementoApp.app.openEditEntry(library, getSelectedEntry());
                            } else {
                                MementoApp.app.openBulkEditEntriesStage(library, selected, fields.values());
                            }
                        },
                        editEntriesDisable, null
                ),
                UIUtils.createMenuItem("copy", new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN),
                        e -> copyEntry(getSelectedEntry()),
                        Bindings.or(createButton.disableProperty(), Bindings.size(getSelectedEntries()).isNotEqualTo(1)), null),
                UIUtils.createMenuItem("restore", new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN),
                        e -> restoreEntry(getSelectedEntries()),
                        restoreEntriesDisable,
                        Bindings.equal(EntriesStatusFilter.TRASH.ordinal(), statusFilterTabs.getSelectionModel().selectedIndexProperty())),

                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE),
                        e -> deleteEntry(getSelectedEntries()),
                        deleteEntriesDisable, null)
                )
        );
        return menuItems.toArray(new MenuItem[0]);
    }

    /**
     * The entry swaps with its neighbour at index plus delta. Index 4 with delta -1 moves the
     * entry to 3 and the neighbour to 4, updates both map slots, and sets the entry's order time
     * between its new neighbours.
     */
    private void changeEntryOrder(Entry entry, int delta) {
        Integer index = entriesIndexMap.get(entry.getUUID());
        if (index != null) {
            int newIndex = index + delta;
            Entry otherEntry = entries.get(newIndex);

            entries.remove((int)index);
            entries.add(newIndex, entry);

            entriesListView.clearSelection();
            entriesListView.select(newIndex, entry.getUUID());
            entriesIndexMap.put(entry.getUUID(), newIndex);
            entriesIndexMap.put(otherEntry.getUUID(), index);

            ManualSortHelper.setOrderTimeBetween(entries, newIndex);
        }
    }

    @NotNull
    private MenuItem createScriptActionMenuItem(Trigger action) {
        MenuItem menuItem = new MenuItem(action.getName());
        menuItem.disableProperty().bind(bindingEntriesListEmpty());
        menuItem.setOnAction(e -> runScriptAction(action));

        return menuItem;
    }

    private void openInNewWindow(ObservableList<Entry> selectedEntries) {
        selectedEntries.forEach(entry -> MementoApp.app.openViewEntry(library, entry));
    }

    /**
     * Returns a new binding on each call, true while the selection is empty.
     */
    private BooleanBinding bindingEntriesListEmpty() {
        return Bindings.size(getSelectedEntries()).isEqualTo(0);
    }

    /**
     * Adding to favorites is gated by checkLiteLimit. Removing is not.
     */
    private void addToFavorites(List<Entry> entries) {
        if (mainController.checkLiteLimit()) {
            EntryOperationUtils.addToFavorites(entries, library, favorites);
            entriesListView.refresh();
        }
    }

    private void removeFromFavorites(List<Entry> entries) {
        EntryOperationUtils.removeFromFavorites(entries, library, favorites);
        entriesListView.refresh();
    }

    /**
     * Restored entries get the normal status and leave the list shown here. Positions are then
     * reindexed from 0, aggregations are recomputed and the changes are pushed.
     */
    private void restoreEntry(List<Entry> entries) {
        for (Entry e : entries) {
            e.changeStatus(EntryModel3.STATUS_NORMAL);
        }
        this.entries.removeAll(entries);
        updateEntriesPosIndex(0);
        calcAggregation();
        pushEntries();
    }

    private void deleteEntry(List<Entry> entries) {
        // The helper is told whether the trash tab is open. Only the entries it reports as deleted
        // are removed and pushed.
        List<Entry> deletedEntries = EntryOperationUtils.delete(entries, library, getStatusFilter() == EntriesStatusFilter.TRASH);
        if (deletedEntries.size() > 0) {
            this.entries.removeAll(deletedEntries);
            updateEntriesPosIndex(0);
            calcAggregation();
            pushEntries();
        }
    }

    private void pushEntries() {
        new PushEntriesService(library).start();
    }

    /**
     * Reads the selected tab's user data, which must be an enum name.
     */
    public EntriesStatusFilter getStatusFilter() {
        return EntriesStatusFilter.valueOf((String) statusFilterTabs.getSelectionModel().getSelectedItem().getUserData());
    }

    /**
     * Grouping changes go through a full reopen instead of a reload. In Lite mode checkLiteLimit
     * can refuse.
     */
    public void openGroupDialog(ActionEvent actionEvent) {
        if (!mainController.checkLiteLimit()) return;

        GroupDialog sortDialog = new GroupDialog(accessManager.visibleFields(fields), library.getGroupOptions());
        Optional<GroupOptions> result = sortDialog.showAndWait();

        if (result.isPresent()) {
            library.setGroupOptions(result.get());
            library.persist();
            reopenLibrary();
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    /**
     * The entries pane and the comments pane swap visibility. onCloseCommentsPane swaps them back.
     */
    public void openAllComments(ActionEvent actionEvent) {
        commentsPane.setVisible(true);
        entriesPane.setVisible(false);
        commentsPaneController.onOpen();
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        commentsPane.setVisible(false);
        entriesPane.setVisible(true);
    }

    /**
     * Toggles the search pane. Query fields and text are cleared either way, and clearing the text
     * triggers the field listener to reload without a query. The field choices are rebuilt on
     * open.
     */
    public void openSearchPane(ActionEvent actionEvent) {
        searchPane.setVisible(!searchPane.isVisible());
        loadService.clearQueryFields();
        searchField.setText("");

        if (searchPane.isVisible()) {
            optionSearchFieldsFilter();
            searchField.requestFocus();
        }
    }

    /**
     * Item 0 is the "all fields" string, followed by visible indexable fields in their sort order.
     * The flag keeps the reset from reaching onSearchFieldsFilterChanged.
     */
    private void optionSearchFieldsFilter() {
        searchFieldsFilter.getItems().clear();
        searchFieldsFilter.getItems().add(CommonStrings.getString("search.all_fields"));
        searchFieldsFilter.getItems().addAll(
                new ArrayList<>(accessManager.visibleFields(fields).values()).stream()
                        .filter(f -> f.getController() instanceof IIndexField)
                        .sorted()
                        .collect(Collectors.toList())
        );

        ignoreFieldsFilterChangeEvents = true;
        searchFieldsFilter.getCheckModel().clearChecks();
        searchFieldsFilter.getCheckModel().check(0);
        ignoreFieldsFilterChangeEvents = false;
    }

    private boolean ignoreFieldsFilterChangeEvents = false;
    /**
     * The flag blocks reentry, because the check changes below fire this listener again. Checking
     * "all" unchecks every field. Checking or unchecking a field unchecks "all" and searches only
     * the checked fields. Each change ends with one reload.
     */
    private void onSearchFieldsFilterChanged(ListChangeListener.Change<? extends Integer> change) {
        if (ignoreFieldsFilterChangeEvents) return;
        ignoreFieldsFilterChangeEvents = true;

        while (change.next()) {
            if (change.getAddedSubList().contains(0)) {
                searchFieldsFilter.getCheckModel().clearChecks();
                searchFieldsFilter.getCheckModel().check(0);
                loadService.clearQueryFields();
            } else {
                searchFieldsFilter.getCheckModel().clearCheck(0);
                loadService.setQueryFields(
                        searchFieldsFilter.getCheckModel().getCheckedItems().stream()
                                .filter(i -> i instanceof FieldTemplate).map(t -> (FieldTemplate) t)
                                .map(t -> t.getUuid())
                                .collect(Collectors.toList())
                );
            }
        }
        loadService.restart();

        ignoreFieldsFilterChangeEvents = false;
    }

    public void onCloseSearch(ActionEvent actionEvent) {
        searchPane.setVisible(false);
        searchField.setText("");
    }

    public void onCloseQuickFilter(ActionEvent actionEvent) {
        quickFilter.setVisible(false);
        loadService.setQuickFilter(null).restart();
    }

    /**
     * The declaration order must match the status tab order, because code selects and tests tabs
     * by ordinal. The tabs' user data holds these names.
     */
    public enum EntriesStatusFilter {
        NORMAL,
        FAVORITES,
        TRASH
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    /**
     * Also true while the map view is selected, so the current choice stays visible even without a
     * visible map field. The calendar check works the same way.
     */
    private boolean isSupportMapLayout(Collection<FieldTemplate> fields) {
        return fields.stream().anyMatch(t -> t.getController() instanceof MapFieldController && accessManager.isFieldVisible(t)) || layerTypeMap.isSelected();
    }

    private boolean isSupportCalendarLayout(Collection<FieldTemplate> fields) {
        return fields.stream().anyMatch(t -> t.getController() instanceof DateTimeFieldController && accessManager.isFieldVisible(t)) || layerTypeCalendar.isSelected();
    }

    /**
     * The favorites shortcut selects the favorites tab, which reloads through the tab listener.
     * The comments shortcut opens the all-comments pane.
     */
    public void libraryWidgetShortcut(ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
        if (item.getType() == WidgetActionType.OPEN_FAVORITES) {
            statusFilterTabs.getSelectionModel().select(EntriesStatusFilter.FAVORITES.ordinal());
        } else if (item.getType() == WidgetActionType.COMMENTS) {
            openAllComments(null);
        }
    }
}
