/*
 * Edits a library's field layout in a tree whose root holds the entry pages, each listing its
 * field templates, followed by five fixed option nodes for aggregations, autofill sources,
 * calendar, relations and advanced settings. Selecting a node clears the properties accordion and
 * fills it with that node's editor, while toolbar buttons and a context menu add, copy, move and
 * delete fields and pages. The tree is the working model: field lists, page order and field order
 * are all read back from it, and each page's _fieldIndexes list is kept in step with the fields
 * under it. setLibrary fills the root that initializeFieldTable creates, so it must run after
 * initialize. Advanced settings are held in plain fields and are written onto templates only when
 * getChangedTemplates or getEntryPages is called.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.dialogs.ProgressWithResultDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.dialogs.ShareTemplateDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as both the view node and its FXML controller, and passes itself to FieldPropertiesBuilder
 * as the ILibraryFieldsGetter that reports the fields currently in the tree.
 */
public class EditLibraryFieldsController extends AnchorPane implements Initializable, ILibraryFieldsGetter {

    /**
     * Values are mixed (EntryPage, FieldTemplate and OptionsTreeItem subclasses), so each use
     * checks the value's type before casting.
     */
    public TreeView<Object> fieldsTable;
    public TextField nameField;
    public Button upFieldButton;
    public Button downFieldButton;
    public Accordion fieldPropertiesAccordion;
    public Button imageIconButton;
    public MenuButton addFieldButton;
    public Button deleteButton;
    public Button copyFieldButton;

    /**
     * Set by setLibrary; its uuid is given to new fields and used to look up stored fields and
     * master libraries.
     */
    private LocalLibrary library;

    /**
     * The icon button's image is bound to this id and reloads at 22 pixels whenever it changes.
     */
    private final StringProperty libraryIconId = new SimpleStringProperty();
    /**
     * Bound in initializeFieldTable to the selected tree value when that value is a page,
     * otherwise null; the context menu and the page editor read it.
     */
    private final ObjectProperty<EntryPages.EntryPage> selectedEntryPage = new SimpleObjectProperty<>();
    /**
     * Set from the stored pages in setLibrary, and again when the user marks a page as default.
     */
    private final ObjectProperty<EntryPages.EntryPage> defaultEntryPage = new SimpleObjectProperty<>();

    /**
     * Parent of one AutofillSourceItem node per string field that has autofill rules.
     */
    private TreeItem rootAutofillTreeItem;

    /**
     * setLibrary loads the advanced settings, the advanced pane's editors write them, and
     * applyDelimiterOptions and getEntryPages copy them out.
     */
    private String nameDelimiterValue;
    private String descriptionDelimiterValue;
    private boolean uniqueNames;
    private boolean pageByPage;

    /**
     * FXMLLoader calls this after injecting the public controls, so all of them are usable here.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeFieldTable();
    }

    private void initializeFieldTable() {
        // The root value is a plain string; setLibrary hangs the pages and option nodes under it.
        fieldsTable.setRoot(new TreeItem("Root"));
        fieldsTable.setCellFactory(param -> {
            FieldsTreeCell cell = new FieldsTreeCell();
            // Only page and field rows get a menu. The menu is rebuilt whenever the root's
            // children change, so the move-to-page submenu lists the current pages.
            cell.contextMenuProperty().bind(
                    Bindings.when(Bindings.createBooleanBinding(() ->
                                cell.itemProperty().get() != null && (cell.itemProperty().get() instanceof EntryPages.EntryPage ||
                                        cell.itemProperty().get() instanceof FieldTemplate),
                            cell.itemProperty()))
                            .then(Bindings.createObjectBinding(this::createFieldContextMenu, fieldsTable.getRoot().getChildren()))
                            .otherwise((ContextMenu) null));
            return cell;
        });
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Each selection starts from an empty accordion, so panes from the previous node never
            // linger; any other node type leaves the accordion empty.
            fieldPropertiesAccordion.getPanes().clear();
            if (newValue != null) {
                if (newValue.getValue() instanceof FieldTemplate) {
                    buildFieldProperties((FieldTemplate) newValue.getValue());
                } else if (newValue.getValue() instanceof AggregationsItem) {
                    buildAggrProperties();
                } else if (newValue.getValue() instanceof AdvancedOptionsItem) {
                    buildAdvancedOptionsProperties();
                } else if (newValue.getValue() instanceof  CalendarOptionsItem) {
                    buildCalendarOptionsProperties();
                } else if (newValue.getValue() instanceof AutofillOptionsRootItem) {
                    buildRootAutofillSourcePane();
                } else if (newValue.getValue() instanceof RelationsOptionsRootItem) {
                    buildRelationsOptionsProperties();
                } else if (newValue.getValue() instanceof EntryPages.EntryPage) {
                    buildEntryPageProperties();
                } else if (newValue.getValue() instanceof AutofillSourceItem) {
                    buildAutofillSourcePane(newValue.getValue());
                }
            }
        });

        // Pages may be deleted only when they hold no fields and are not the only page; fields and
        // autofill sources may always be deleted, and the other option nodes never.
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<Object> item = getFieldsTableSelectedItem();
            if (item == null) {
                return true;
            }
            if (item.getValue() instanceof EntryPages.EntryPage) {
                return item.getChildren().size() > 0 || getEntryPages().isSinglePage();
            } else {
                return !((item.getValue() instanceof FieldTemplate) || (item.getValue() instanceof AutofillSourceItem));
            }
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        // Up is blocked for every option node (autofill sources included) and for the first child
        // of any parent.
        upFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        getFieldsTableSelectedItem() == null || getFieldsTableSelectedItem().previousSibling() == null ||
                                getFieldsTableSelectedItem().getValue() instanceof OptionsTreeItem,
                fieldsTable.getSelectionModel().selectedItemProperty()));
        // Down is blocked when the next sibling is an option node, so the last page cannot slide
        // below the option nodes that onAddPage counts from the end.
        downFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        getFieldsTableSelectedItem() == null || getFieldsTableSelectedItem().nextSibling() == null ||
                                getFieldsTableSelectedItem().nextSibling().getValue() instanceof OptionsTreeItem,
                fieldsTable.getSelectionModel().selectedItemProperty()));

        ((ImageView) imageIconButton.getGraphic()).imageProperty().bind(
                Bindings.createObjectBinding(() -> libraryIconId.get() != null ?
                        LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 22) : null, libraryIconId));

        // Adds one menu item per type from FieldControllerBase.listTypes; each item creates a new
        // field of that type.
        addFieldButton.getItems().addAll(FieldControllerBase.listTypes().stream().map(t -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setOnAction(event -> onAddNewField(t));
            return menuItem;
        }).toList());

        // Copy is enabled only while a field row is selected.
        copyFieldButton.disableProperty().bind(createIsSelectedFieldBooleanBinding().not());
        selectedEntryPage.bind(Bindings.createObjectBinding(() ->
                getFieldsTableSelectedItem() != null &&
                        getFieldsTableSelectedItem().getValue() instanceof EntryPages.EntryPage ?
                        (EntryPages.EntryPage) getFieldsTableSelectedItem().getValue() : null, fieldsTable.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Shows the editor for one autofill source. When the rules match no known source, a pane
     * saying the source is unknown is shown instead.
     */
    private void buildAutofillSourcePane(Object o) {
        final AutofillSourceItem source = (AutofillSourceItem) o;
        if (source.source == null) {
            TitledPane pane = new TitledPane(CommonStrings.getString("unknown"), new Label(CommonStrings.getString("source.data.unknown")));
            fieldPropertiesAccordion.getPanes().add(pane);
            fieldPropertiesAccordion.setExpandedPane(pane);
        } else {

            // Script sources get their own editor view, and all other sources share the generic
            // one.
            FXMLLoaderHelper<EditAutofillController> loader = new FXMLLoaderHelper<>(source.source instanceof JavaScriptSource ?
                    "/views/edit_script_autofill_options.fxml" : "/views/edit_autofill_options.fxml");

            TitledPane autofillPropertiesPane = new TitledPane(String.format(CommonStrings.getString("autofill.rules.title"),
                    source.getTitle(), source.template.getTitle()), loader.getLayout());
            autofillPropertiesPane.setAnimated(false);
            loader.getController().init(source, getAllTemplates());
            fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
            fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
        }
    }

    /**
     * Shows the form for attaching a new autofill source to one of the fields currently in the
     * tree.
     */
    private void buildRootAutofillSourcePane() {
        FXMLLoaderHelper<AddAutofillDataSourceController> loader = new FXMLLoaderHelper<>("/views/add_autofill_data_source.fxml");
        AddAutofillDataSourceController controller = loader.getController();
        controller.init(getAllTemplates());
        TitledPane autofillPropertiesPane = new TitledPane(CommonStrings.getString("autofill"), loader.getLayout());
        autofillPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
        // On add, this builds fresh rules from the chosen source's code and, when the source has a
        // config builder, from its options. It stores the rules on the chosen field, then adds a
        // tree node and selects it, which makes the selection listener open that source's editor.
        controller.getAddSourceButton().setOnAction(event -> {
            Pair<DesktopAutoFillSourceBase, FieldTemplate> r = controller.getResult();
            AutofillRules rules = new AutofillRules();
            rules._sourceCode = r.getKey().getCode();
            IAddAutofillDataSourceConfig configBuilder = r.getKey().getDataSourceConfigBuilder();
            if (configBuilder != null) {
                rules.setOptionsJson(configBuilder.getOptionsJson(controller.getConfigNode()));
            }
            ((StringFieldController)r.getValue().getController()).setAutofillRules(r.getValue(), rules);
            TreeItem<Object> sourceItemTreeItem = new TreeItem<>(new AutofillSourceItem(r.getValue(), rules));
            rootAutofillTreeItem.getChildren().add(sourceItemTreeItem);
            fieldsTable.getSelectionModel().select(sourceItemTreeItem);
        });
    }

    /**
     * The share dialog gets the current title, icon and templates JSON. If it returns an item,
     * ShareLibraryTemplateService uploads it with a progress dialog attached; if the dialog is
     * cancelled, nothing happens.
     */
    public void onShareButton(ActionEvent actionEvent) {
        new ShareTemplateDialog(getLibraryTitle(), getLibraryIconId(), getLibraryTemplatesBodyJson()).showAndWait().ifPresent(templateItem -> {
            ShareLibraryTemplateService shareService = new ShareLibraryTemplateService(templateItem);
            new ProgressWithResultDialog(shareService).show();
            shareService.start();
        });
    }

    /**
     * Packs the tree's templates together with the page layout JSON into one container and
     * serializes it with the shared Gson instance.
     */
    private String getLibraryTemplatesBodyJson() {
        CatalogController.TemplateContainer container = new CatalogController.TemplateContainer(getAllTemplates(), getEntryPages().toJsonString());
        return ModelUtils.gson.toJson(container);
    }

    /**
     * Returns the fields currently in the tree rather than the stored ones, so editors see unsaved
     * additions and deletions.
     */
    @Override
    public List<FieldTemplate> getFields() {
        return getAllTemplates();
    }

    @Override
    public LocalLibrary getLibrary() {
        return library;
    }

    @Override
    public boolean isLibraryFields() {
        return true;
    }

    /**
     * Draws each row as an icon, a title and, pushed to the right edge by a growing spacer, a grey
     * status text.
     */
    private static class FieldsTreeCell extends TreeCell<Object> {

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused for other rows, so an empty cell must clear both text and graphic.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                HBox contentBox = new HBox(3);
                contentBox.setPadding(new Insets(0,10,0,0));
                String icon = getObjectIcon(item);
                if (icon != null) {
                    contentBox.getChildren().add(new ImageView(icon));
                }
                // Every non-empty value shown must implement ITitledObject, or this cast fails.
                Label titleLabel = new Label(((ITitledObject)item).getTitle());
                titleLabel.setStyle("-fx-font-size:12;");
                contentBox.getChildren().add(titleLabel);

                String status = getObjectStatus(item);
                if (status != null) {
                    Region space = new Region();
                    HBox.setHgrow(space, Priority.ALWAYS);
                    Label statusLabel = new Label(status);
                    statusLabel.setStyle("-fx-font-size:12;");
                    statusLabel.setTextFill(Color.web("#767676"));
                    contentBox.getChildren().addAll(space, statusLabel);
                }

                setText(null);
                setGraphic(contentBox);
            }
        }

        /**
         * Option nodes supply their own icon, which is null for autofill sources; pages use a
         * folder icon and fields have none.
         */
        private String getObjectIcon(Object object) {
            if (object instanceof OptionsTreeItem) {
                return ((OptionsTreeItem)object).getIcon();
            } else if (object instanceof EntryPages.EntryPage) {
                return "/images/toolbar/Folder-16.png";
            } else {
                return null;
            }
        }

        private String getObjectStatus(Object object) {
            if (object instanceof FieldTemplate) {
                FieldTemplate template = (FieldTemplate) object;
                String typeTitle = CommonStrings.getString(template.getController().getTitle());
                // A field whose usage is USAGE_IN_TITLE, for example, shows the usage title, a
                // bar, then the type title; a field with NOT_USAGE shows only the type title.
                return template.getUsage() == FieldUsage.NOT_USAGE ? typeTitle : template.getUsage().getTitle() + " | " + typeTitle;
            } else if (object instanceof EntryPages.EntryPage) {
                return ((EntryPages.EntryPage)object).isDefault() ? CommonStrings.getString("page.default") : null;
            } else {
                return null;
            }
        }

    }

    /**
     * The menu holds set-default, move-to-page, copy, up, down and delete. Copy, up, down and
     * delete reuse the toolbar buttons' disabled state, so the menu and toolbar always agree.
     */
    private ContextMenu createFieldContextMenu() {
        return new ContextMenu(
                UIUtils.createMenuItem("page.default", null, this::onSetDefaultPage, Bindings.createBooleanBinding(() ->
                        selectedEntryPage.isNotNull().get() && selectedEntryPage.getValue().isDefault(), selectedEntryPage), selectedEntryPage.isNotNull()),
                createMoveFieldToPageMenu(),
                UIUtils.createMenuItem("copy", null, this::onCopyFieldButton, null, copyFieldButton.disabledProperty().not()),
                UIUtils.createMenuItem("edit_library.field.up", null, this::onUpFieldButton, upFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("edit_library.field.down", null, this::onDownFieldButton, downFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("delete", null, this::onDeleteButton, deleteButton.disableProperty(), null)
        );
    }

    /**
     * Marks the selected page as default. Setting the tree item's value again and refreshing makes
     * the cells redraw the default label.
     */
    private void onSetDefaultPage(ActionEvent actionEvent) {
        getEntryPages().setDefaultPage(selectedEntryPage.get());
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        selected.setValue(selectedEntryPage.get());
        defaultEntryPage.set(selectedEntryPage.get());
        fieldsTable.refresh();
    }

    private Menu createMoveFieldToPageMenu() {
        Menu moveToPage = new Menu(CommonStrings.getString("field.move"));
        // The submenu is visible only while a field is selected. It holds one item per page, taken
        // from the pages present when the menu is built.
        moveToPage.disableProperty().bind(Bindings.size(fieldsTable.getRoot().getChildren()).lessThan(2));
        moveToPage.visibleProperty().bind(createIsSelectedFieldBooleanBinding());
        fieldsTable.getRoot().getChildren().filtered(getEntryPageFilter()).forEach(ti -> {
            EntryPages.EntryPage page = (EntryPages.EntryPage) ti.getValue();
            MenuItem item = new MenuItem(page.getTitle());
            item.setOnAction(event -> moveSelectedFieldToPage(ti, page));
            moveToPage.getItems().add(item);
        });
        return moveToPage;
    }

    @NotNull
    private BooleanBinding createIsSelectedFieldBooleanBinding() {
        return Bindings.createBooleanBinding(() ->
                        getFieldsTableSelectedItem() != null && getFieldsTableSelectedItem().getValue() instanceof FieldTemplate,
                fieldsTable.getSelectionModel().selectedItemProperty());
    }

    private Predicate<TreeItem<Object>> getEntryPageFilter() {
        return ti -> ti.getValue() instanceof EntryPages.EntryPage;
    }

    /**
     * Moves the selected field under another page. The field's number leaves the old page's index
     * list, the tree item is re-parented at the end of the target page, the number joins the
     * target list, and orders are renumbered.
     */
    private void moveSelectedFieldToPage(TreeItem<Object> ti, EntryPages.EntryPage page) {
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        FieldTemplate template = (FieldTemplate) selected.getValue();
        ((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
        selected.getParent().getChildren().remove(selected);
        ti.getChildren().add(selected);
        page._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * Places the new field under the selected page, or at the end of the selected field's page.
     * Otherwise it goes into the first page, which is also used when an option node or nothing is
     * selected.
     */
    private void onAddNewField(FieldControllerBase t) {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString(t.getTitle()), t, library.getUuid());
        setNewFieldNumber(template);
        TreeItem<Object> fieldTreeItem = new TreeItem<>(template);
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        if (selected != null && !(selected.getValue() instanceof OptionsTreeItem)) {
            if (selected.getValue() instanceof EntryPages.EntryPage) {
                selected.getChildren().add(fieldTreeItem);
            } else if (selected.getValue() instanceof FieldTemplate) {
                selected.getParent().getChildren().add(fieldTreeItem);
            } else {
                fieldsTable.getRoot().getChildren().get(0).getChildren().add(fieldTreeItem);
            }
        } else {
            fieldsTable.getRoot().getChildren().get(0).getChildren().add(fieldTreeItem);
        }
        // A collapsed parent is expanded first, and selection is deferred to a later pulse so the
        // new row exists in the tree view before it is selected and edited.
        if (fieldTreeItem.getParent().isExpanded()) {
            selectAndEditTreeItem(fieldTreeItem);
        } else {
            fieldTreeItem.getParent().setExpanded(true);
            Platform.runLater(() -> selectAndEditTreeItem(fieldTreeItem));
        }
        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * The new number is one past the highest number in the tree. With fields 1, 2 and 5 the next
     * is 6; with no fields it is 1. Gaps are never refilled.
     */
    private void setNewFieldNumber(FieldTemplate template) {
        template.setNumber(getAllTemplates().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
    }

    /**
     * Duplicates the selected field by a JSON round trip. The copy then gets its own uuid, a
     * suffixed title, content uuids pointing at itself and a fresh number, and is appended at the
     * end of the same page.
     */
    public void onCopyFieldButton(ActionEvent actionEvent) {
        TreeItem<Object> selectedItem = getFieldsTableSelectedItem();
        FieldTemplate sourceField = (FieldTemplate) selectedItem.getValue();
        FieldTemplate copyField = FieldTemplate.create(ModelUtils.gson, sourceField.toJson());
        copyField.setUuid(MyUUIDGenerator.generate());
        copyField.setTitle(copyField.getTitle() + " " + CommonStrings.getString("copy_item_postfix"));
        copyField.getContent().setFieldUUID(copyField.getUuid());
        copyField.getContent().setOwnerUUID(copyField.getUuid());
        setNewFieldNumber(copyField);
        TreeItem<Object> copyTreeItem = new TreeItem<>(copyField);
        selectedItem.getParent().getChildren().add(copyTreeItem);
        selectAndEditTreeItem(copyTreeItem);
        ((EntryPages.EntryPage)copyTreeItem.getParent().getValue())._fieldIndexes.add(copyField.getNumber());
        reorderFields();
    }

    /**
     * New pages start expanded with a default title and go straight into edit mode.
     */
    public void onAddPage(ActionEvent actionEvent) {
        EntryPages.EntryPage page = new EntryPages.EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        TreeItem<Object> pageTreeItem = new TreeItem<>(page);
        pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
        pageTreeItem.setExpanded(true);
        // insert before the five option nodes that follow the pages
        fieldsTable.getRoot().getChildren().add(fieldsTable.getRoot().getChildren().size() - 5, pageTreeItem);
        selectAndEditTreeItem(pageTreeItem);
    }

    /**
     * Laying out after scrolling gives the target row a cell before edit is called, and focus is
     * moved to follow the selection.
     */
    private void selectAndEditTreeItem(TreeItem<Object> ti) {
        fieldsTable.getSelectionModel().select(ti);
        fieldsTable.scrollTo(fieldsTable.getSelectionModel().getSelectedIndex());
        fieldsTable.layout();
        fieldsTable.edit(ti);
        fieldsTable.getFocusModel().focus(fieldsTable.getSelectionModel().getSelectedIndex());
    }


    private TreeItem<Object> getFieldsTableSelectedItem() {
        return fieldsTable.getSelectionModel().getSelectedItem();
    }

    /**
     * The aggregations editor receives the templates currently in the tree.
     */
    private void buildAggrProperties() {
        FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        TitledPane aggrPropertiesPane = new TitledPane(CommonStrings.getString("aggregation"), loader.getLayout());
        aggrPropertiesPane.setAnimated(false);
        loader.getController().init(getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(aggrPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(aggrPropertiesPane);
    }

    /**
     * Returns the first field flagged as the entry color, or null when none is flagged.
     */
    private FieldTemplate getEntryColorField() {
        return getTemplatesStream().filter(t -> t.isEntryColor()).findFirst().orElse(null);
    }

    /**
     * Sets the flag on the given field and clears it on every other field. Passing null clears it
     * everywhere, so at most one field holds it.
     */
    public void setEntryColor(FieldTemplate template) {
        getTemplatesStream().forEach(t -> t.setEntryColor(template == t));
    }

    /**
     * Builds the advanced pane. It offers an entry-color choice among fields whose controller
     * implements IColoredField, with a none option at the top, plus delimiters, unique names and
     * page-by-page creation, all backed by this controller's fields.
     */
    private void buildAdvancedOptionsProperties() {
        FieldTemplate colorField = getEntryColorField();
        ObservableList<ITitledObject> coloredFields = FXCollections.observableArrayList(getTemplatesStream()
                .filter(t -> t.getController() instanceof IColoredField).collect(Collectors.toList()));
        coloredFields.add(0, SingleChoiceFieldPropertyItem.noneItem);
        // Picking the none item passes null to setEntryColor, which clears the flag on all fields.
        SingleChoiceFieldPropertyItem entryColorProperty = new SingleChoiceFieldPropertyItem<>("entry_color",
                ITitledObject.class,
                colorField != null ? colorField : SingleChoiceFieldPropertyItem.noneItem,
                af -> setEntryColor(af instanceof FieldTemplate ? (FieldTemplate) af : null),
                coloredFields, new TitledObjectStringConverter<>());

        FieldPropertyItem<String> nameDelimiter = new FieldPropertyItem<>("name_delimiter", String.class, nameDelimiterValue, s -> nameDelimiterValue = s);
        FieldPropertyItem<String> descDelimiter = new FieldPropertyItem<>("description_delimiter", String.class, descriptionDelimiterValue, s -> descriptionDelimiterValue = s);
        FieldPropertyItem<Boolean> uniqueName = new FieldPropertyItem<>("unique_names", Boolean.class, uniqueNames, b -> uniqueNames = b);
        FieldPropertyItem<Boolean> pageByPageCreate = new FieldPropertyItem<>("page_by_page", Boolean.class, pageByPage, b -> pageByPage = b);

        PropertySheet advPropertySheet = new PropertySheet(FXCollections.observableArrayList(entryColorProperty, nameDelimiter, descDelimiter, uniqueName, pageByPageCreate));
        advPropertySheet.setSearchBoxVisible(false);
        advPropertySheet.setModeSwitcherVisible(false);
        advPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        TitledPane advancedPropertiesPane = new TitledPane(CommonStrings.getString("advanced"), new VBox(advPropertySheet));
        advancedPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(advancedPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(advancedPropertiesPane);

        //related libraries options
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        // The incoming relations pane is added, collapsed, only when ModelUtils.allMasterLibraries
        // finds at least one library.
        if (relatedLibraries.size() > 0) {
            FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
            TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
            loader.getController().init(getEntryPages(), relatedLibraries);
            fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        }
    }

    /**
     * The page editor has only a name field, and renaming writes straight into the page's title.
     * selectedEntryPage is bound to the selection, so it already holds the page just selected.
     */
    private void buildEntryPageProperties() {

        FieldPropertyItem<String> pageName = new FieldPropertyItem<>("feld_name", String.class, selectedEntryPage.get().getTitle(), s -> {
            selectedEntryPage.get()._title = s;
            fieldsTable.refresh();
        });

        PropertySheet entryPagePropertiesSheet = new PropertySheet(FXCollections.observableArrayList(pageName));
        entryPagePropertiesSheet.setSearchBoxVisible(false);
        entryPagePropertiesSheet.setModeSwitcherVisible(false);
        entryPagePropertiesSheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        TitledPane entryPagePropertiesPane = new TitledPane(CommonStrings.getString("page"), new VBox(entryPagePropertiesSheet));
        entryPagePropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(entryPagePropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(entryPagePropertiesPane);
    }

    /**
     * Uses the same relations editor as the advanced pane, but here it is shown and expanded even
     * when no library is found.
     */
    private void buildRelationsOptionsProperties() {
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
        TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
        loader.getController().init(getEntryPages(), relatedLibraries);
        fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        fieldPropertiesAccordion.setExpandedPane(relatedLibrariesPane);
    }

    /**
     * The calendar options choose among fields whose controller implements ICalendarField.
     */
    private void buildCalendarOptionsProperties() {
        FXMLLoaderHelper<EditCalendarViewOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_calendar_view_options.fxml");
        loader.getController().init(getTemplatesStream().filter(f -> f.getController() instanceof ICalendarField).collect(Collectors.toList()));
        TitledPane calendarOptionsPane = new TitledPane(CommonStrings.getString("layers.type.calendar"), loader.getLayout());
        fieldPropertiesAccordion.getPanes().add(calendarOptionsPane);
        fieldPropertiesAccordion.setExpandedPane(calendarOptionsPane);
    }

    /**
     * FieldPropertiesBuilder fills the accordion for the field's type and calls back to add name
     * and role; the depends pane is appended afterwards, collapsed.
     */
    private void buildFieldProperties(FieldTemplate template) {
        FieldPropertiesBuilder.setupAccordion(template, fieldPropertiesAccordion, this, sheet -> buildStandardFieldProperties(template, sheet));
        FXMLLoaderHelper<EditFieldDependsController> loader = new FXMLLoaderHelper<>("/views/edit_field_depends.fxml");
        TitledPane dependsPane = new TitledPane(CommonStrings.getString("depends"), loader.getLayout());
        dependsPane.setAnimated(false);
        loader.getController().init(template, getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(dependsPane);
    }

    /**
     * The name goes first in the sheet. The role goes second, and only when the type lists more
     * than one role, since a single role leaves nothing to pick.
     */
    private void buildStandardFieldProperties(FieldTemplate template, PropertySheet propertySheet) {
        propertySheet.getItems().add(0, new FieldPropertyItem<>("feld_name", String.class, template.getTitle(), s -> {
            template.setTitle(s);
            fieldsTable.refresh();
        }));

        if (template.getController().listRoles().length > 1) {
            propertySheet.getItems().add(1, new SingleChoiceFieldPropertyItem<>("role", FieldUsage.class, template.getUsage(), u -> {
                template.setUsage(u);
                fieldsTable.refresh();
            }, FXCollections.observableArrayList(template.getController().listRoles()), new TitledObjectStringConverter<>()));
        }
    }

    /**
     * Loads a library into the tree. Nodes are only appended, never cleared, so this expects the
     * empty root made in initializeFieldTable, and a second call would add a second set of nodes.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        libraryIconId.setValue(library.getIconId());
        nameField.setText(library.getTitle());
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // A library with no stored pages gets one default page holding every field number, so
        // every field appears.
        if (pages.getPages().size() == 0) {
            pages.addPage(EntryPages.createDefaultPage(fields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList())));
        }
        pages.getPages().forEach(p -> {
            TreeItem<Object> pageTreeItem = new TreeItem<>(p);
            pageTreeItem.setExpanded(true);
            fieldsTable.getRoot().getChildren().add(pageTreeItem);
            // A field appears under each page whose index list holds its number. A field listed on
            // no page gets no tree item, so it drops out of getAllTemplates.
            fields.stream().filter(f -> p._fieldIndexes.contains(f.getNumber())).sorted().forEach(f -> {
                pageTreeItem.getChildren().add(new TreeItem<>(f));
            });
        });

        //aggregations node
        TreeItem<Object> aggrTreeItem = new TreeItem<>(new AggregationsItem());
        // The five option nodes are appended after the pages in this fixed order. onAddPage
        // inserts new pages exactly five places from the end, so it relies on that count.
        fieldsTable.getRoot().getChildren().add(aggrTreeItem);

        //autofill node
        rootAutofillTreeItem = new TreeItem(new AutofillOptionsRootItem());
        rootAutofillTreeItem.setExpanded(true);
        fieldsTable.getRoot().getChildren().add(rootAutofillTreeItem);
        // An autofill node is created for each string field whose controller returns rules.
        fields.stream().filter(t -> t.getController() instanceof StringFieldController).forEach(t -> {
            AutofillRules autofillRules = ((StringFieldController)(t.getController())).getAutofillRules(t);
            if (autofillRules != null) {
                rootAutofillTreeItem.getChildren().add(new TreeItem<>(new AutofillSourceItem(t, autofillRules)));
            }
        });

        //calendar options
        TreeItem<Object> calendarTreeItem = new TreeItem<>(new CalendarOptionsItem());
        fieldsTable.getRoot().getChildren().add(calendarTreeItem);

        //relations options
        TreeItem<Object> relationsTreeItem = new TreeItem<>(new RelationsOptionsRootItem());
        fieldsTable.getRoot().getChildren().add(relationsTreeItem);

        //advanced options
        TreeItem<Object> avdTreeItem = new TreeItem<>(new AdvancedOptionsItem());
        fieldsTable.getRoot().getChildren().add(avdTreeItem);

        defaultEntryPage.set(pages.getDefaultPage());

        // Each delimiter is taken from the first field with the matching usage, and is null when
        // no field has that usage.
        nameDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_TITLE)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        descriptionDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_HINT)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        uniqueNames = library.getOptions().mUniqueNames;
        pageByPage = pages.isSteps();
        // A new library with model version 0 and no fields gets a title field, created on a later
        // pulse after the tree is built.
        if (library.getModelVersion() == 0 && fields.isEmpty()) {
            Platform.runLater(this::createDefaultField);
        }
    }

    /**
     * Number 1 is used without a max check because this runs only when the library was loaded with
     * no fields.
     */
    private void createDefaultField() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString("title"), new StringFieldController(), library.getUuid());
        template.setUsage(FieldUsage.USAGE_IN_TITLE);
        template.setNumber(1);
        TreeItem<Object> fieldTreeItem = new TreeItem<>(template);
        fieldsTable.getRoot().getChildren().get(0).getChildren().add(fieldTreeItem);
        selectAndEditTreeItem(fieldTreeItem);
        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    public void onUpFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(-1);
    }

    public void onDownFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(1);
    }

    /**
     * Removes the item and reinserts it at index plus delta, and the buttons' disable bindings
     * keep the target in range. An item at index 2 moving down is removed, then inserted at 3,
     * after its former next sibling. Moving a page moves all of its fields in the order.
     */
    private void moveSelectedItem(int delta) {
        TreeItem<Object> item = fieldsTable.getSelectionModel().getSelectedItem();
        ObservableList<TreeItem<Object>> children = item.getParent().getChildren();
        int index = children.indexOf(item);
        children.remove(item);
        children.add(index + delta, item);
        fieldsTable.getSelectionModel().select(item);
        reorderFields();
    }

    /**
     * Renumbers order from 0 in tree order, pages first to last and fields within each page: page
     * A with x and y, then page B with z, gives 0, 1, 2. The AtomicInteger serves as a counter the
     * lambda can change.
     */
    private void reorderFields() {
        AtomicInteger order = new AtomicInteger(0);
        getTemplatesStream().forEach(f -> {
             f.setOrder(order.getAndIncrement());
        });
    }

    public String getLibraryTitle() {
        return nameField.getText();
    }

    public String getLibraryIconId() {
        return libraryIconId.get();
    }

    /**
     * Builds a new EntryPages from the page nodes in tree order, carrying the page-by-page flag.
     */
    public EntryPages getEntryPages() {
        EntryPages pages = new EntryPages();
        pages.setSteps(pageByPage);
        getEntryPageStream().forEach(ti -> {
            pages.addPage((EntryPages.EntryPage) ti.getValue());
        });
        return pages;
    }

    private Stream<TreeItem<Object>> getEntryPageStream() {
        return fieldsTable.getRoot().getChildren().stream().filter(getEntryPageFilter());
    }

    /**
     * Delimiter options are written onto the templates first, so the JSON comparison includes
     * them. The result holds fields whose uuid is new or whose JSON differs from the stored copy;
     * deleted fields are not in it.
     */
    public List<FieldTemplate> getChangedTemplates() {
        applyDelimiterOptions();
        Map<String, FieldTemplate> oldFields = ModelUtils.getFieldsMap(library.getUuid());
        return getTemplatesStream().filter(t -> isChangedFieldTemplate(oldFields, t)).collect(Collectors.toList());
    }

    /**
     * Title fields get the name delimiter, hint fields the description delimiter, and every other
     * field gets null.
     */
    private void applyDelimiterOptions() {
        getTemplatesStream().forEach(t -> {
            t.getController().saveJsonOptions(t,
                    t.getController().getJsonOptions(t).setFieldDelimiter(
                            t.getUsage() == FieldUsage.USAGE_IN_TITLE ? nameDelimiterValue :
                                    t.getUsage() == FieldUsage.USAGE_IN_HINT ? descriptionDelimiterValue : null));
        });
    }

    public List<FieldTemplate> getAllTemplates() {
        return getTemplatesStream().collect(Collectors.toList());
    }

    /**
     * Every child of a page node is cast to FieldTemplate, so pages must hold only field nodes.
     */
    private Stream<FieldTemplate> getTemplatesStream() {
        return getEntryPageStream().flatMap(objectTreeItem -> objectTreeItem.getChildren().stream()).map(ti -> (FieldTemplate) ti.getValue());
    }

    private boolean isChangedFieldTemplate(Map<String, FieldTemplate> oldFields, FieldTemplate field) {
        FieldTemplate oldField = oldFields.get(field.getUuid());
        return oldField == null || !oldField.toJson().equals(field.toJson());
    }

    /**
     * The stored JSON goes through fromJson and toJsonString, so both sides are written the same
     * way before the strings are compared.
     */
    public boolean isChangedEntryPages(EntryPages pages) {
        return !StringUtils.equals(EntryPages.fromJson(library.getOptions().mEntryPages).toJsonString(), pages.toJsonString());
    }

    /**
     * Picks a library icon at 48 pixels; cancelling leaves the current icon unchanged.
     */
    public void onSelectLibraryIcon(ActionEvent actionEvent) {
        new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48).showAndWait().ifPresent(libraryIconId::set);
    }

    public boolean isUniqueNames() {
        return uniqueNames;
    }

    /**
     * Each kind of item gets its own confirmation. A field also leaves its page's index list and
     * is unlinked from autofill and depends; an autofill source first clears the rules on its
     * field; the remaining case is a page, which the delete binding allows only when it is empty.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if (selected.getValue() instanceof FieldTemplate) {
            FieldTemplate template = (FieldTemplate) selected.getValue();
            alert.setTitle(CommonStrings.getString("field.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("field.delete_confirmation"), template.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
                deleteItem(selected);
                onDeleteField(template);
            }
        } else if (selected.getValue() instanceof AutofillSourceItem) {
            AutofillSourceItem sourceItem = (AutofillSourceItem) selected.getValue();
            alert.setTitle(CommonStrings.getString("autofill.delete.confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("autofill.delete.confirmation"), sourceItem.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((StringFieldController) sourceItem.template.getController()).setAutofillRules(sourceItem.template, null);
                deleteItem(selected);
            }
        } else {
            EntryPages.EntryPage page = (EntryPages.EntryPage) selected.getValue();
            alert.setTitle(CommonStrings.getString("page.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("page.delete_confirmation"), page.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                deleteItem(selected);
            }
        }
    }

    /**
     * Clears references to the deleted field's number. Each autofill source drops the number from
     * its map and saves only if something was removed, and each field with depends drops the
     * options whose master is that number.
     */
    private void onDeleteField(FieldTemplate template) {
        Iterator it = rootAutofillTreeItem.getChildren().iterator();
        while (it.hasNext()) {
            AutofillSourceItem autofillSourceItem = (AutofillSourceItem) ((TreeItem)it.next()).getValue();
            if (autofillSourceItem.rules.removeFieldNumber(template.getNumber())) {
                autofillSourceItem.save();
            }
        }

        getTemplatesStream().filter(FieldTemplate::isHaveDepend).forEach(t -> {
            FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(t);
            if (fieldDependOptions.getOptions().removeIf(o -> o.getMasterTemplateIndex() == template.getNumber())) {
                fieldDependOptions.save(t);
            }
        });
    }

    private void deleteItem(TreeItem<Object> selected) {
        selected.getParent().getChildren().remove(selected);
    }

    /**
     * Saving stays disabled while the library name is empty.
     */
    public BooleanBinding getSaveDisableBinding() {
        return nameField.textProperty().isEmpty();
    }

    /**
     * Base class for the non-field rows. The title key is resolved through CommonStrings once, at
     * construction.
     */
    public static class OptionsTreeItem implements ITitledObject {

        private String title;
        private String icon;

        public OptionsTreeItem(String title, String icon) {
            this.title = CommonStrings.getString(title);
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }
        @Override
        public String getTitle() {
            return title;
        }
    }
    /**
     * Each subclass below fixes a string key and an icon, and the selection listener tells them
     * apart by class.
     */
    public static class AggregationsItem extends OptionsTreeItem {
        public AggregationsItem() {
            super("aggregation", "/images/toolbar/Sigma-16.png");
        }
    }

    public static class AdvancedOptionsItem extends OptionsTreeItem {
        public AdvancedOptionsItem() {
            super("advanced", "/images/toolbar/Settings3-16.png");
        }
    }

    public static class CalendarOptionsItem extends OptionsTreeItem {
        public CalendarOptionsItem() {
            super("layers.type.calendar", "/images/toolbar/calendar-11-16.png");
        }
    }

    public static class AutofillOptionsRootItem extends OptionsTreeItem {
        public AutofillOptionsRootItem() {
            super("autofill", "/images/toolbar/Autofill-16.png");
        }
    }

    public static class RelationsOptionsRootItem extends OptionsTreeItem {
        public RelationsOptionsRootItem() {
            super("relations", "/images/toolbar/link-16.png");
        }
    }


    /**
     * Tree node for one field's autofill rules. Each mutator writes the changed rules back onto
     * the field through save, so editors need no separate save step.
     */
    public static class AutofillSourceItem extends OptionsTreeItem {

        DesktopAutoFillSourceBase source;
        FieldTemplate template;
        AutofillRules rules;

        public AutofillSourceItem(FieldTemplate template, AutofillRules rules) {
            super("unknown", null);
            // source is null when the rules match no known source; getTitle then falls back to the
            // unknown title, and the editor pane shows the unknown message.
            this.source = DesktopAutoFillSourceBase.getSource(rules);
            this.template = template;
            this.rules = rules;
        }

        public void setRulesOptions(String options) {
            rules.setOptionsJson(options);
            save();
        }

        public void add(String key, int fieldNumber) {
            rules.addAutoFillField(key, fieldNumber);
            save();
        }

        public void remove(String key) {
            // Drops the key's mapping directly from the rules map, then stores the rules.
            rules._autoFillMap.remove(key);
            save();
        }

        public void setLang(String lang) {
            rules.lang = lang;
            save();
        }

        private void save() {
            ((StringFieldController)template.getController()).setAutofillRules(template, rules);
        }

        @Override
        public String getTitle() {
            return source != null ? source.getTitle(rules) : super.getTitle();
        }
    }

}
