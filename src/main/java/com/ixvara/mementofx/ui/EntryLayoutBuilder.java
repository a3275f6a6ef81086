/*
 * Builds the JavaFX node tree that shows or edits one library entry, spreading its fields over the
 * library's configured pages as a single scroll page, tabs, horizontal or vertical panels, or
 * wizard-style steps. build creates one FXML page controller per page through buildPage, and each
 * page adds its field controls to fieldNodes, keyed by template UUID. Every later step looks
 * controls up in that map, so build must run before them: change listeners, dependency visibility,
 * access hiding, autofill, value updates and script recalculation. An IEntryFieldBuilder strategy
 * switches between read-only card behaviour and edit-form behaviour. showEntry wraps a build with
 * before and after show triggers, and script actions can fill an optional toolbar.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.ViewEntryPageController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.EditEntryCalcService;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Keeps state for one build at a time (fieldNodes, bulkEditFields, calcService, step); build
 * clears the two maps, so a rebuild replaces the controls of the previous entry.
 */
public class EntryLayoutBuilder {

    private static final Logger log = Logger.getLogger(EntryLayoutBuilder.class.getName());

    public static final int FIELD_BUTTON_MIN_WIDTH = 110;
    /**
     * Minimum width of a page wrapped in an AnchorPane by buildPage; the horizontal layout widens
     * each panel further, to 263 + 120 = 383.
     */
    public static final int PAGE_MIN_WIDTH = 263;
    /**
     * These strings are also the ids of the menu items in pages_option_button.fxml and the values
     * stored under entryLayoutTypeOptionId, so createPagesOptionButton and createPagesLayout both
     * match on them.
     */
    public static final String LAYOUT_TYPE_PAGES = "pages";
    public static final String LAYOUT_TYPE_HORIZONTAL = "horizontal";
    public static final String LAYOUT_TYPE_VERTICAL = "vertical";
    public static final String LAYOUT_TYPE_STEPS = "steps";

    /**
     * Page definitions that decide which fields go on which page and whether the card is
     * single-page or stepped.
     */
    private EntryPages pages;
    private LocalLibrary library;
    private IEntryLayoutChangeListener changeListener; //слушатель событий, изменение layout
    private BiConsumer<Node, EntryField> fieldChangeListener; //слушатель событий изменения поля

    private IEntryFieldBuilder fieldBuilder;

    /**
     * An empty id turns off both reading a stored layout type and the layout switch button; build
     * calls isEmpty on it, so it must not be null.
     */
    private String entryLayoutTypeOptionId; //id опции для отображения новестования страниц (pages, steps ...) пустой что бы не отображалась
    /**
     * Bulk-edit include flags merged from the controller of every non-empty page built by
     * buildPage.
     */
    private Map<String, BooleanProperty> bulkEditFields = new HashMap<>();
    /**
     * Template UUID to the control node of that field; filled page by page through putAll, so a
     * later page overwrites an earlier entry with the same key.
     */
    private Map<String, Node> fieldNodes = new HashMap<>();
    /**
     * Holds only templates that have dependencies; when it is empty, build skips dependency
     * processing entirely.
     */
    private Map<String, FieldDependOptions> dependOptionsMap = new HashMap<>();
    private List<LocalLibrary> relatedLibraries;
    /**
     * Shared by showEntry, which recalculates scripts before building, and by the
     * EditEntryCalcService created in build.
     */
    private ScriptHelper scriptHelper = new ScriptHelper(); //движок скриптов
    private boolean bulkEdit;
    private int titleLabelWidth = 100;
    private String defaultLayoutType = LAYOUT_TYPE_PAGES;
    private boolean creation;
    /**
     * Stays null when the second constructor is used, and build then skips hiding inaccessible
     * fields.
     */
    private LibraryAccessManager lac;
    private EntryActionToolbarController actionToolbarController; //контроллер для вывода кнопок действий в toolbar
    private EditEntryCalcService calcService;
    /**
     * Index of the page shown in the steps layout; each stacked page binds its visibility to this
     * value, and getCurrentStepPage reads the pages list at this index.
     */
    private final SimpleIntegerProperty step = new SimpleIntegerProperty(0);

    /**
     * Parses the pages from the library options JSON, creates the access manager, and maps each
     * template that has a dependency to its options. Master libraries are loaded only when the
     * field builder shows related entries: the view builder does, the edit builder does not.
     * Collectors.toMap throws IllegalStateException if two templates share a UUID.
     */
    public EntryLayoutBuilder(LocalLibrary library, IEntryFieldBuilder fieldBuilder, IEntryLayoutChangeListener changeListener, String entryLayoutTypeOptionId) {
        this.pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        this.library = library;
        this.lac = new LibraryAccessManager(library);
        this.changeListener = changeListener;
        this.fieldBuilder = fieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;
        this.dependOptionsMap = ModelUtils.getFields(library.getUuid()).stream().filter(FieldTemplate::isHaveDepend)
                .collect(Collectors.toMap(FieldTemplate::getUuid, FieldDependOptions::fromTemplate));
        this.relatedLibraries = fieldBuilder.isShowRelatedEntries() ?
                ModelUtils.listMasterLibraries(library.getUuid(), pages) : Collections.emptyList();
    }

    /**
     * Uses pages supplied by the caller and sets no access manager, no dependency options, no
     * related libraries and no change listener; call setChangeListener before using script actions
     * or layout switching.
     */
    public EntryLayoutBuilder(EntryPages entryPages, LocalLibrary library, IEntryFieldBuilder fieldBuilder, String entryLayoutTypeOptionId) {
        this.pages = entryPages;
        this.library = library;
        this.fieldBuilder = fieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;
        this.relatedLibraries = Collections.emptyList();
    }

    public void setActionToolbarController(EntryActionToolbarController actionToolbarController) {
        this.actionToolbarController = actionToolbarController;
    }

    public EntryLayoutBuilder setTitleLabelWidth(int titleLabelWidth) {
        this.titleLabelWidth = titleLabelWidth;
        return this;
    }

    /**
     * True only while creating an entry whose pages are set up as steps and number at least two;
     * steps with a single page give false.
     */
    public boolean isPageByPage() {
        return creation && pages.isSteps() && pages.getPages().size()>1;
    }

    public boolean isBulkEdit() {
        return bulkEdit;
    }

    public boolean isEditable() {
        return fieldBuilder.isEditable();
    }

    public EntryLayoutBuilder setBulkEdit(boolean bulkEdit) {
        this.bulkEdit = bulkEdit;
        return this;
    }

    public EntryLayoutBuilder setDefaultLayoutType(String defaultLayoutType) {
        this.defaultLayoutType = defaultLayoutType;
        return this;
    }

    public EntryLayoutBuilder setCreation(boolean creation) {
        this.creation = creation;
        return this;
    }

    public void setChangeListener(IEntryLayoutChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Построить лейаут для записи
     */
    public Pane build(Entry entry) {
        // Cleared before any page is built so that lookups made after this build only find
        // controls of the current entry.
        fieldNodes.clear();
        bulkEditFields.clear();

        Pane root = null;
        // A single page is one scrolling page wrapped in an anchor, with no layout switch button.
        if(pages.isSinglePage()) {
            root = buildPage(entry, pages.getDefaultPage(), "/views/view_entry_scroll.fxml", true);
        } else {
            String layoutType = this.defaultLayoutType;
            // A per-library stored choice overrides the default; if the key is missing,
            // getOrDefault falls back to defaultLayoutType.
            if(!entryLayoutTypeOptionId.isEmpty()) {
                layoutType = Database.DB.libraryOptionsString(library.getUuid()).getOrDefault(entryLayoutTypeOptionId, this.defaultLayoutType);
            }

            // Editing a new entry with stepped pages forces the steps layout, whatever choice is
            // stored.
            if(fieldBuilder.isEditable() && isPageByPage()) {
                layoutType = LAYOUT_TYPE_STEPS;
            }

            Region pagesLayout = createPagesLayout(entry, layoutType);
            UIUtils.setAnchorZero(pagesLayout);

            AnchorPane anchorPane = new AnchorPane();
            UIUtils.setAnchorZero(anchorPane);
            anchorPane.getChildren().addAll(pagesLayout);

            // The switch button sits on top of the layout inside the same AnchorPane; it is left
            // out for steps, and when no option id was given.
            if(!entryLayoutTypeOptionId.isEmpty() && !LAYOUT_TYPE_STEPS.equals(layoutType)) {
                anchorPane.getChildren().add(createPagesOptionButton(layoutType));
            }

            root = anchorPane;
        }

        // This comes after page building because the listeners and the calc service work through
        // the fieldNodes that building filled.
        if(fieldBuilder.isEditable()) {
            //всегда на редактирование записей подключаем слушатели изменения полей
            setOnChangeFieldListeners(entry);
            // A new calc service is bound to this entry on each build when neither bulk edit nor
            // disabled auto-calc applies; its results come back through
            // onEditEntryCalcServiceResult.
            if(!bulkEdit && enableAutoCalc) {
                calcService = new EditEntryCalcService(entry, scriptHelper);
                calcService.setOnSucceeded(this::onEditEntryCalcServiceResult);
            }
        }

        // Applies the initial visibility of dependent fields once; onChangeField runs it again
        // whenever a master field changes.
        if(dependOptionsMap.size()>0) {
            processDepends(entry);
        }
        // Runs after dependencies, so hiding an inaccessible field's row is the last change made
        // to visibility during build.
        if(lac!=null) {
            processAccesible(entry);
        }

        if(actionToolbarController!=null) {
            optionsEntryActionToolbar(entry);
        }

        return root;
    }

    /**
     * Read only inside build, so it must be set before build is called.
     */
    private boolean enableAutoCalc = true;
    public EntryLayoutBuilder setEnableAutoCalc(boolean enableAutoCalc) {
        this.enableAutoCalc = enableAutoCalc;
        return this;
    }

    /**
     * When the calc service succeeds, pushes the recalculated string values of script fields into
     * their controls; a field with no control on the card is skipped.
     */
    private void onEditEntryCalcServiceResult(WorkerStateEvent workerStateEvent) {
        calcService.getValue().getFields().stream()
                .filter(f -> (f.getController() instanceof ScriptFieldControllerBase))
                .filter(f -> getFieldNode(f)!=null)
                .forEach(f -> f.getController().setCardEditValue(f, getFieldNode(f), f.getStringValue()));
    }

    public Node build(EntryRevision rev) {
        return build(rev.getEntry());
    }

    private void optionsEntryActionToolbar(Entry entry) {
        // Cleared first so that a rebuild does not leave buttons from the previous entry; when no
        // action applies, the toolbar stays empty.
        actionToolbarController.clearActions();

        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.VIEW_ENTRY_CONTEXT, entry);
        if(actions.isEmpty()) {
            return; //пропускаем не отображая кнопки действий запуска скрипта
        }

        for(Trigger action : actions) {
            Button actionButton = new Button(action.getName());
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(entry, action));
            // An action with an icon becomes an icon-only 16px button, and its name moves to the
            // tooltip.
            if(action.getIcon()!=null) {
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(action.getIcon(), 16)));
                actionButton.setText(null);
                actionButton.setTooltip(new Tooltip(action.getName()));
            }
            actionToolbarController.addScriptActionButton(actionButton);
        }
    }

    public void setFieldChangeListener(BiConsumer<Node, EntryField> fieldChangeListener) {
        this.fieldChangeListener = fieldChangeListener;
    }

    //пользователь выбрал кнопку для запуска скрипта
    private void runScriptAction(Entry entry, Trigger action) {
        // The scope exposes this single entry both as the selection and as the current entry.
        TriggerScriptScope scriptScope = new ActionScriptScope(library)
                .setSelectedEntries(Collections.singleton(entry)).setEntry(entry);

        // An empty Optional means no task and nothing runs; otherwise the task is run directly
        // here, and on success the layout is rebuilt before the change event is posted.
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t -> {
            t.setOnSucceeded(event -> {
                changeListener.onNeedRebuildLayout(); //перестраиваем лейаут с учетом изменений сделанных скриптом

                MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now();
            });
            t.run();
        });
    }

    /**
     * Only fields that got a control on this card receive a listener; every change is routed to
     * onChangeField together with the entry.
     */
    private void setOnChangeFieldListeners(Entry entry) {
        entry.getFields().stream().filter(f -> fieldNodes.containsKey(f.getTemplate().getUuid())).forEach(f -> {
            f.getController().setEditFieldChangeListener(fieldNodes.get(f.getTemplate().getUuid()), f, changedField -> onChangeField(entry, changedField));
        });
    }

    /**
     * Returns Void so it fits the function-style callback. Order: dependency visibility first,
     * then script recalculation, then the external listener; the last two are reached only when
     * the field has a control.
     */
    private Void onChangeField(Entry entry, EntryField f) {
        // Only changes to master fields trigger a re-evaluation, and that covers every dependent
        // field, not only those of the changed master.
        if(f.getController() instanceof IDependMasterField) {
            processDepends(entry);
        }

        if(calcService!=null) {
            Node editNode = fieldNodes.get(f.getTemplate().getUuid());
            if(editNode!=null) {
                calcService.onChangeField(editNode, f.getTemplate().getUuid());
            }
        }
        if(fieldChangeListener!=null) {
            Node editNode = fieldNodes.get(f.getTemplate().getUuid());
            if(editNode!=null) {
                fieldChangeListener.accept(editNode, f);
            }
        }
        return null;
    }

    /** Обновляет видимость полей связанных с зависимыми полями */
    public Void processDepends(Entry entry) {
        entry.getFields().stream()
                .filter(f -> dependOptionsMap.containsKey(f.getTemplate().getUuid()) && fieldNodes.containsKey(f.getTemplate().getUuid()) && fieldBuilder.isAccessible(f, lac))
                .forEach(f -> processDepends(entry, f));
        return null;
    }

    @SuppressWarnings("unchecked")
    private void processDepends(Entry entry, EntryField field) {
        FieldDependOptions depends = dependOptionsMap.get(field.getTemplate().getUuid()); //возможные варианты зависимостей
        Map<String, List<Set<String>>> masterValuesMap = new LinkedHashMap<>();

        for(FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            if(!fieldBuilder.isActiveDepend(depend)) {
                continue; //пропускаем только в режиме редактирования
            }

            //depend - это вариант зависимости включающий в себя ссылку на поле мастер (master) и варианты его значений
            EntryField masterField = entry.getField(depend.getMasterTemplateIndex()); //поле мастер
            if(masterField==null)
                continue;   //на всякий случай пропускаем, зависимость может быть сбита

            Node masterNode = fieldNodes.get(masterField.getTemplate().getUuid());
            if(masterNode==null)
                continue;

            // Both field builders return null when the master's controller is not an
            // IDependMasterField, so such options add no states.
            Set<String> currentMasterValues = fieldBuilder.getDependMasterValues(entry, masterNode, masterField); //список значений мастера
            if(currentMasterValues==null)
                continue;

            List<Set<String>> masterValuesList = masterValuesMap.computeIfAbsent(depend.getTypeCode(), k -> new ArrayList<>());
            masterValuesList.add(depend.getActiveSlaveStates(currentMasterValues));
        }

        // The public overload only passes fields that are in fieldNodes, so this node is present.
        Node node = fieldNodes.get(field.getTemplate().getUuid());

        for(Map.Entry<String, List<Set<String>>> e : masterValuesMap.entrySet()) {
            //имеются активные значения для обслуживаемого типа depend'a
            IFieldDependType type = FieldDependOptions.types.get(e.getKey());
            // Type codes with no registered type are ignored.
            if(type==null)
                continue;

            fieldBuilder.customizeSlaveDependFieldNode(type, node, depends.groupSlaveStates(e.getValue()), field.getTemplate());
        }
    }

    /**
     * Hides the parent of each inaccessible field's control and marks it unmanaged, so the whole
     * row takes no layout space; fields without a control are skipped.
     */
    private void processAccesible(Entry entry) {
        entry.getFields().stream().filter(f -> !fieldBuilder.isAccessible(f, lac)).forEach(f -> {
            Node node = fieldNodes.get(f.getTemplate().getUuid());
            if(node!=null) {
                node.getParent().setVisible(false);
                node.getParent().setManaged(false);
            }
        });
    }

    /**
     * Clears the parent first, so a null entry leaves it empty and fires no triggers.
     */
    public void showEntry(Pane parent, Entry entry) {
        parent.getChildren().clear();
        if(entry==null)
            return; //показать нечего

        //Показываем карточку записи
        TriggerScriptScope triggerScriptScope = new TriggerScriptScope(library).setEntry(entry);
        // The before-show trigger runs synchronously, so any change it makes to the entry is in
        // place when scripts are recalculated and the card is built; the after-show trigger is
        // fired asynchronously once the card is attached.
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW, triggerScriptScope);

        //обновляем все скрипты в карточке
        scriptHelper.calc(entry);

        Node entryLayout = build(entry);
        if(entryLayout!=null) {
            parent.getChildren().setAll(entryLayout);
        }

        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW, triggerScriptScope);
    }

    /** Создать Node для отображения страниц в записи */
    private Region createPagesLayout(Entry entry, String layoutType) {
        switch (layoutType) {
            case LAYOUT_TYPE_HORIZONTAL: return createHorizontalPagesLayout(entry);
            case LAYOUT_TYPE_VERTICAL: return createVerticalPagesLayout(entry);
            case LAYOUT_TYPE_STEPS: return createStepsPagesLayout(entry);
            // Any unrecognised layout type falls back to tabs.
            default: case LAYOUT_TYPE_PAGES: return createTabPagesLayout(entry);
        }
    }

    /** Создает меню управления страницами записи для просмотра */
    private MenuButton createPagesOptionButton(String defaultLayoutType) {
        MenuButton menuButton = (MenuButton) UIUtils.loadFXML("/views/pages_option_button.fxml");
        // get() throws NoSuchElementException if no menu item id equals the layout type, so the
        // type passed in must be one of the ids in the FXML.
        RadioMenuItem menuItem = (RadioMenuItem) menuButton.getItems().stream().filter(mi -> mi.getId().equals(defaultLayoutType)).findFirst().get();
        menuItem.setSelected(true);

        // The listener is added after the initial selection, so marking the current type does not
        // trigger a rebuild; afterwards only a change of toggle calls onSelectPageLayoutType.
        menuItem.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            onSelectPageLayoutType((MenuItem) newValue);
        });
        return menuButton;
    }

    /** Обработка события изменения типа отображения страниц пользователем */
    private void onSelectPageLayoutType(MenuItem item) {
        if(item==null)
            return; //на всякий случай

        // The choice is stored and committed before the rebuild, because build reads the layout
        // type back from these library options.
        Database.DB.libraryOptionsString(library.getUuid()).put(entryLayoutTypeOptionId, item.getId());
        Database.DB.commit();

        changeListener.onNeedRebuildLayout();
    }

    /** Лейаут отображения страниц в виде горизонтально расположенных панелей */
    private Region createHorizontalPagesLayout(Entry entry) {
        //Отображение страниц в виде горизонтально расположенных панелей
        HBox hbox = new HBox(5);
        for(EntryPages.EntryPage page : pages.getPages()) {
            // Pages without a scroll pane and without an anchor wrapper; empty pages come back
            // from buildPage as a bare Pane with no children and are skipped.
            Pane pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode.getChildren().isEmpty())
                continue;

            pageNode.setMinWidth(PAGE_MIN_WIDTH+120);
            hbox.getChildren().add(pageNode);
        }

        ScrollPane scrollPane = new ScrollPane(hbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);

        VBox vbox = appendHeader(scrollPane);
        // The scroll pane's preferred height follows the VBox that holds the header and the scroll
        // pane.
        scrollPane.prefHeightProperty().bind(vbox.heightProperty());

        vbox.setFillWidth(true);
        return vbox;
    }

    /** Лейаут отображения страниц в виде вертикально расположенных панелей */
    private Region createVerticalPagesLayout(Entry entry) {
        //Формируем layout в виде вертикального списка
        VBox vbox = new VBox(5);
        ScrollPane scrollPane = new ScrollPane(vbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);

        for(EntryPages.EntryPage page : pages.getPages()) {
            Pane pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode.getChildren().isEmpty())
                continue;

            vbox.getChildren().add(pageNode);
        }
        scrollPane.setFitToWidth(true); //ширина содержимого подстраивается под ширину прокрутки
        VBox finalVBox = appendHeader(scrollPane);
        scrollPane.prefHeightProperty().bind(finalVBox.heightProperty());
        return finalVBox;
    }

    /** добавляем к node сверху "полосу" заголовка */
    private VBox appendHeader(Node node) {
        VBox rootVBox = new VBox();
        StackPane header = new StackPane();
        // Fixed 40px strip placed above the content; it holds no children here.
        header.setMinHeight(40);
        header.getStyleClass().setAll("entry_view_header");
        rootVBox.getChildren().addAll(header, node);
        return rootVBox;
    }

    /** Лейаут отображения страниц в виде закладок */
    private Region createTabPagesLayout(Entry entry) {
        //Отображение страниц в виде закладок, по-умолчанию
        TabPane tabPane = new TabPane();
        for(EntryPages.EntryPage page : pages.getPages()) {
            Pane content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            // Empty pages are dropped, except the default page, which always keeps its tab and is
            // selected.
            if(content.getChildren().isEmpty() && !page.isDefault()) {
                continue; //пропускаем страницы которые предназначенные для мастер линков там пусто
            }
            Tab tab = new Tab(page.getTitle(), content);
            tab.setClosable(false);
            tabPane.getTabs().add(tab);

            if(page.isDefault())
                tabPane.getSelectionModel().select(tab);
        }

        tabPane.getStyleClass().add("entry-tab-pane");

        return tabPane;
    }

    /** Лейаут отображения страниц пошагово */
    private Region createStepsPagesLayout(Entry entry) {
        // Every page is stacked, empty ones included, so a child's position equals its index in
        // pages.getPages(). Example: three pages get positions 0, 1 and 2; with step set to 1,
        // only the second page is visible.
        StackPane stackPane = new StackPane();
        for(EntryPages.EntryPage page : pages.getPages()) {
            Pane content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            int position = stackPane.getChildren().size();
            stackPane.getChildren().add(content);
            //видна только страница текущего шага
            content.visibleProperty().bind(step.isEqualTo(position));
        }
        return stackPane;
    }

    /** Возвращает текущее значение записи, обновляет данные из полей перед передачей */
    private Entry currentEntry(Entry entry) {
        // Builds a copy with the same templates and UUID, then lets each field that has a control
        // read its current value from it through saveCardEdit; the passed entry is not written to.
        Entry currentEntry = entry.copy(entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()), entry.getUUID());
        currentEntry.getFields().stream().filter(f -> fieldNodes.containsKey(f.getTemplate().getUuid())).forEach(f -> {
                    f.getController().saveCardEdit(fieldNodes.get(f.getTemplate().getUuid()), f);
                }
        );
        return currentEntry;
    }

    @SuppressWarnings("unchecked")
    private Pane buildPage(Entry entry, EntryPages.EntryPage page, String resource, boolean wrapToAnchor) {
        // Loads the page FXML and gives its controller a function: when asked for the current
        // entry in edit mode it returns a fresh snapshot from currentEntry, otherwise the original
        // entry.
        FXMLLoaderHelper loaderHelper = new FXMLLoaderHelper<>(resource);
        Node pageLayout = loaderHelper.getLayout();
        ViewEntryPageController controller = (ViewEntryPageController) loaderHelper.getController();
        Map<String, Node> pageFieldNodes = controller.setEntry(current -> current && fieldBuilder.isEditable() ? currentEntry(entry) : entry,
                page, fieldBuilder, bulkEdit, titleLabelWidth);

        //добавляем информацию по связанным записям
        relatedLibraries.stream().filter(l -> pages.isSinglePage() || pages.getPageForMasterLibrary(l.getUuid()) == page)
                .filter(l -> new LibraryAccessManager(l).canRead().get()) //пропускаем связанные таблицы к которым нет доступа
                .forEach(l -> {
                    List<FieldTemplate> masterLinkTemplates = ModelUtils.findMasterLinkField(l.getUuid(), entry.getLibUUID());
                    for(FieldTemplate f : masterLinkTemplates) {
                        controller.addRelatedEntries(l, f, masterLinkTemplates.size() > 1, page);
                    }
                }
        );

        // An empty controller yields a new Pane with no children, and its field nodes and bulk
        // flags are not recorded; the layout methods test getChildren().isEmpty() to drop such
        // pages.
        if(controller.isEmpty()) {
            return new Pane(); //возвращаем пустую страницу
        }

        fieldNodes.putAll(pageFieldNodes);
        bulkEditFields.putAll(controller.getBulkIncludeFields());
        // Unwrapped pages return the FXML root itself, cast to Pane, so the no-scroll FXML root
        // must be a Pane.
        if(!wrapToAnchor) {
            return (Pane)pageLayout;
        }

        // Anchored to all sides with a minimum width of PAGE_MIN_WIDTH and a small preferred size,
        // so the parent container decides the actual size.
        AnchorPane pane = new AnchorPane(pageLayout);
        UIUtils.setAnchorZero(pane);
        pane.setMinSize(PAGE_MIN_WIDTH, 0);
        pane.setPrefSize(100, 160);
        return pane;
    }

    public Node getFieldNode(EntryField field) {
        return fieldNodes.get(field.getTemplate().getUuid());
    }

    public Node getFieldNode(String templateUUID) {
        return fieldNodes.get(templateUUID);
    }

    /**
     * Receives requests to rebuild the whole card, after a script action succeeds or the user
     * picks a different page layout type.
     */
    public static interface IEntryLayoutChangeListener {
        void onNeedRebuildLayout();
    }

    /**
     * Strategy that decides how fields are created and which dependency, access and related-entry
     * rules apply; build and its helpers only call through this interface to tell viewing from
     * editing.
     */
    public static interface IEntryFieldBuilder {
        Node createField(FieldControllerBase fieldController, EntryField field, Pane parent);

        /**
         * Returning false means the field gets no control on the card, and so no entry in
         * fieldNodes.
         */
        boolean iBuildField(EntryField field);

        FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field);

        boolean isShowRequiredMark();

        Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField);

        void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template);

        boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem);

        boolean isEditable();

        boolean isShowRelatedEntries();

        boolean isAccessible(EntryField field, LibraryAccessManager lac);
    }

    public static interface IEntryFieldCardSupervisor {
        void supervisorEntryFieldView(Pane parent, Node fieldNode, EntryField field, Supplier<Entry> entrySupplier);
    }

    /**
     * Read-only card: empty values are skipped, dependency options marked edit-only are ignored,
     * related entries are shown, and access means field visibility.
     */
    public static class ViewEntryFieldBuilder implements IEntryFieldBuilder {
        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            return fieldController.createCardView(field, parent);
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return !field.isEmptyValue(); //пропускаем пустые значения при просмотре записи
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getViewFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return false;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField) {
            // Reads master values from the stored field value, not from a control, because view
            // cards have no editable control.
            return masterField.getTemplate().getController() instanceof IDependMasterField ?
                    ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeViewFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            return !dependOptionItem.isOnlyWhenEdit();
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return true;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            return lac.isFieldVisible(field);
        }
    }

    /**
     * Edit form: every field is built, required marks are shown, all dependency options apply,
     * related entries are hidden, and access means the field is editable.
     */
    public static class EditEntryFieldBuilder implements IEntryFieldBuilder {
        /**
         * Starts as constant true, and each required field with a validator ANDs its check into
         * it; the binding grows over every createField call on this instance.
         */
        private BooleanBinding validatorResultValue =  BindingUtils.createConstantBooleanBinding(true);

        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            Node node = fieldController.createCardEdit(field, parent);

            //для обязательных полей добавляем слушатель
            if (field.getTemplate().isRequired()) {
                BooleanProperty validatorProperty = new SimpleBooleanProperty();
                if(fieldController.bindEditValidator(node, validatorProperty)) {
                    //скрытые поля (например из-за зависимостей) не проверяются
                    validatorResultValue = Bindings.and(validatorResultValue, Bindings.or(Bindings.not(node.visibleProperty()), validatorProperty));
                }
            }

            //readonly поля не имеют доступа на запись
            if(field.getTemplate().getController().isCanBeReadonly() && field.getTemplate().isReadonly()) {
                node.setDisable(true);
            }
            return node;
        }

        public BooleanBinding getValidatorResultValue() {
            return validatorResultValue;
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return true;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getEditFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return true;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField) {
            // Reads master values from the live control, so dependencies react to unsaved edits.
            return masterField.getTemplate().getController() instanceof IDependMasterField ?
                    ((IDependMasterField) masterField.getTemplate().getController()).getEditDependMasterValues(node, masterField.getTemplate()) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeEditFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            return true;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return false;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            return lac.isFieldEditable(field);
        }
    }

    /**
     * Copies values from an autofill product into this card's controls. The rules map a source
     * field code to a target field number held as text; Integer.valueOf throws
     * NumberFormatException on text that is not a number. Entries are skipped when the source
     * field is unknown, the value is null, the target is the field that started the autofill, the
     * entry has no such field, or the field has no control. Example: "code"→"5" with a master
     * field number of 3 writes into field 5.
     */
    public void autoFill(AutoFillEvent event, Entry entry) {
        AutofillRules rules = event.getRules();
        SourceProduct product = event.getProduct();
        FieldTemplate masterField = event.getField().getTemplate();
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        final List<AutoFillSourceField> sourceFields = source.listDesktopSourceFields(rules);

        for(Map.Entry<String, String> e : rules.getAutofillMap().entrySet()) {
            AutoFillSourceField field = source.findFieldByFullCode(sourceFields, e.getKey());
            if(field==null)
                continue;

            Object value = field.getValue(product);
            if(value==null)
                continue;

            //номер поля записи, в которое подставляется значение
            int flexNumber = Integer.valueOf(e.getValue());
            if(flexNumber == masterField.getNumber())
                continue; //данное поле и так заполнено

            EntryField entryField = entry.getField(flexNumber);
            if(entryField==null)
                continue;

            FieldTemplate template = entryField.getTemplate();
            Node node = getFieldNode(template.getUuid());
            if(node!=null) {
                template.getController().setCardEditValue(entryField, node, value);
            }
        }
    }

    /**
     * Явно обновляет значение поля в редакторе с переданной записи.
     * @param field Запись с новым значением
     */
    public void updateFieldValue(EntryField field) {
        // Formats the field value to text with its inner exporter, using the formatter's default
        // options or null when there is no formatter, then puts that text into the control; a
        // field with no control is left alone.
        Node node = getFieldNode(field.getTemplate().getUuid());
        if(node!=null) {
            IFieldExporter exporter = field.getController().getInnerExporter();
            IFieldFormatter fieldFormatter = exporter.getFieldFormatter();
            field.getTemplate().getController().setCardEditValue(field, node,
                    exporter.format(field, fieldFormatter!=null ? fieldFormatter.getDefaultFormatterOptions() : null));
        }
    }

    public Map<String, BooleanProperty> getBulkEditFields() {
        return bulkEditFields;
    }

    /**
     * Exposed so that outside navigation can move between steps; each stacked page's visibility
     * binding follows the change.
     */
    public SimpleIntegerProperty stepProperty() {
        return step;
    }

    public EntryPages getPages() {
        return pages;
    }

    /**
     * Throws IndexOutOfBoundsException when step is outside 0 to size−1 of the pages list.
     */
    public EntryPages.EntryPage getCurrentStepPage() {
        return pages.getPages().get(step.get());
    }
}
