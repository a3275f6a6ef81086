/*
 * Manages the user-defined list of choice items for a field template and builds the JavaFX pieces
 * that show, edit and filter them. Items are stored as JSON in the template's string content, and
 * each library's common cache holds the parsed copy. Read-only callers use the cached copy, while
 * editors parse a fresh one, change it and write it back through saveItems. Option flags are
 * stored as bits in the template's integer content. Subclasses supply the concrete edit controls,
 * menu items, list options and auto-tab filter items.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.ChoiceItemsHelper;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

/**
 * Base for choice-type fields; it ties item storage and option bits to card views, list editing,
 * dependency masters and auto tabs.
 */
public abstract class ChoiceFieldControllerBase extends FieldControllerBase implements IIndexField, IDependMasterField, ICalcValue, IImportedField, IFieldPropertiesEx, IFieldListEditable {
    private static final Logger log = Logger.getLogger(ChoiceFieldControllerBase.class.getName());

    /**
     * Option bit 3 (value 8) in the template's integer content; edit-in-list uses bit 0 (0x1).
     */
    private static final int ABILITY_CREATE_NEW_ITEM_WHEN_EDIT = 1 << 3;
    /**
     * Option bit 5 (value 32); when set, the field takes part in auto tabs.
     */
    private static final int AUTO_TABS = 1 << 5;

    public ChoiceFieldControllerBase() {
    }

    public ChoiceItems listItems(final FieldTemplate template) {
        return listItems(template, true);
    }

    /**
     * With useCache true, the parsed items are read from and stored in the library cache under
     * "choice_items_" plus the template uuid. With useCache false, the cache is neither read nor
     * written, so the caller gets a private copy it can change without touching the cached
     * instance. Empty content yields an empty ChoiceItems.
     */
    public ChoiceItems listItems(final FieldTemplate template, boolean useCache) {
        ConcurrentMap<String, Object> libCache = LibraryCommonCache.GET.get(template.getLibUUID()).asMap();
        ChoiceItems items = useCache ? (ChoiceItems) libCache.get("choice_items_" + template.getUuid()) : null;

        if (items == null) {
            String stringContent = template.getContent().getStringContent();
            items = StringUtils.isEmpty(stringContent) ? new ChoiceItems() : ChoiceItems.fromJson(stringContent);
            if (useCache) {
                libCache.put("choice_items_" + template.getUuid(), items);
            }
        }
        return items;
    }

    /**
     * The caller's list is copied into a new ChoiceItems before serializing. Only when commitToDB
     * is true is the model persisted and the whole library cache cleared, so the next cached
     * listItems parses the new JSON; otherwise only the in-memory template content changes.
     */
    public void saveItems(FieldTemplate template, List<ChoiceItem> items, boolean sort, boolean commitToDB) {
        ChoiceItems choiceItems = new ChoiceItems();
        choiceItems.items = new ArrayList<>(items);
        choiceItems.sort = sort;

        template.getContent().setStringContent(choiceItems.toJson());
        if(commitToDB) {
            ModelUtils.updateFieldModel(template);
            LibraryCommonCache.GET.clear(template.getLibUUID());
        }
    }

    /**
     * Serialized form of a template's items: "sl" holds the top-level list and "sort" holds the
     * display flag.
     */
    public static class ChoiceItems {
        @SerializedName("sl")
        private List<ChoiceItem> items;
        @SerializedName("sort")
        private boolean sort;
        /**
         * Code lookup filled by fromJson from top-level items only, so nested children and items
         * added later by create are not found through getByCode.
         */
        private Map<Integer, ChoiceItem> map;

        public ChoiceItems() {
            this.items = new ArrayList<>();
            this.map = new LinkedHashMap<>();
        }

        public static ChoiceItems fromJson(String json) {
            final ChoiceItems items = ModelUtils.gson.fromJson(json, ChoiceItems.class);
            for (ChoiceItem item : items.items) {
                items.map.put(item.code, item);
            }
            return items;
        }

        public String toJson() {
            return ModelUtils.gson.toJson(this);
        }

        public ChoiceItem getByCode(int code) {
            return map.get(code);
        }

        public List<ChoiceItem> getByCodes(Set<Integer> codes) {
            // An empty set returns an immutable empty list; otherwise matches keep the order of
            // the top-level list.
            return codes.size() > 0 ? items.stream().filter(i -> codes.contains(i.code)).collect(Collectors.toList()) : Collections.emptyList();
        }

        public ChoiceItem findByTitle(String value) {
            return items.stream().filter(i -> i.title.trim().equalsIgnoreCase(value)).findFirst().orElse(null);
        }

        public List<ChoiceItem> list() {
            // When sort is set, returns a new list ordered by title through compareTo; otherwise
            // returns the backing list itself, so changes to it change this object.
            return sort ? items.stream().sorted().collect(Collectors.toList()) : items;
        }

        public List<ChoiceItem> originalList() {
            return items;
        }

        public ChoiceItem create(String title) {
            return create(title, null);
        }

        /**
         * The new code is one past the largest code anywhere in the tree, e.g. codes 1, 2 and a
         * nested 5 give 6, and 1 for an empty tree. With a parentId, the item is attached to the
         * first matching item at any depth, which is then marked as a folder; if no item matches,
         * the item is returned but not attached.
         */
        public ChoiceItem create(String title, Integer parentId) {
            final ChoiceItem item = new ChoiceItem();
            item.title = title;
            final List<ChoiceItem> flatItems = ChoiceItem.flatItems(items);
            item.code = flatItems.stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
            if (parentId == null) {
                items.add(item);
            } else {
                flatItems.stream()
                        .filter(c -> Objects.equals(c.getCode(), parentId))
                        .findFirst()
                        .ifPresent(parent -> {
                            parent.getChildren().add(item);
                            parent.folder = true;
                        });
            }
            return item;
        }

        /**
         * Walks the path segment by segment, e.g. "Color/Red", reusing an item whose trimmed title
         * matches case-insensitively at the current level and creating missing ones with a fresh
         * code. Returns the item for the last segment.
         */
        public ChoiceItem createByPath(String path) {
            ChoiceItem parent = null;
            for (String v : path.split("/")) {
                ChoiceItem item = (parent == null ? items : parent.getChildren()).stream()
                        .filter(i -> i.title.trim().equalsIgnoreCase(v)).findFirst().orElse(null);
                if (item == null) {
                    item = new ChoiceItem();
                    item.title = v.trim();
                    item.code = ChoiceItem.flatItems(items).stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;

                    if (parent != null) {
                        parent.getChildren().add(item);
                        // Marked as a folder so flatItems descends into it, which keeps later code
                        // numbers unique.
                        parent.folder = true;
                    } else {
                        items.add(item);
                    }
                }
                parent = item;
            }
            return parent;
        }

        public boolean isSort() {
            return sort;
        }

        public void setSort(boolean sort) {
            this.sort = sort;
        }

        /**
         * Each segment is trimmed and lowercased and compared with the lowercased title one level
         * deeper each time; any missing segment returns null.
         */
        public ChoiceItem findByPath(String path) {
            Optional<ChoiceItem> item = Optional.empty();
            List<ChoiceItem> currentItems = items;
            for (String v : path.split("/")) {
                String pathItem = v.trim().toLowerCase();
                item = currentItems.stream().filter(i -> i.title.toLowerCase().equals(pathItem)).findFirst();
                if (!item.isPresent()) return null;
                currentItems = item.get().getChildren();
            }
            return item.orElse(null);
        }
    }

    /**
     * One choice; code is its identity in stored values and dependencies, and title its display
     * text and sort key.
     */
    public static class ChoiceItem implements Comparable<ChoiceItem> {
        @SerializedName("t")
        public String title;
        @SerializedName("c")
        public int code;
        @SerializedName("i")
        public String icon;
        @SerializedName("color")
        public Integer color;
        @SerializedName("def")
        public boolean defaultValue;
        @SerializedName("c_text")
        public boolean useColorForText;
        @SerializedName("children")
        public List<ChoiceItem> children = new ArrayList<>();
        @SerializedName("f")
        public boolean folder;

        public ChoiceItem() {
        }

        public Integer getCode() {
            return code;
        }

        public boolean isHaveIcon() {
            return StringUtils.isNoneEmpty(icon);
        }

        public Image getIcon(int size) {
            return isHaveIcon() ? LibraryIconLoader.GET.loadIconById(icon, size) : null;
        }

        public boolean isFolder() {
            return folder;
        }

        public List<ChoiceItem> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public int compareTo(@NotNull ChoiceItem o) {
            return title.compareTo(o.title);
        }

        /**
         * Pre-order flattening; a child list is included only when its owner is flagged as a
         * folder.
         */
        public static List<ChoiceItem> flatItems(List<ChoiceItem> items) {
            final List<ChoiceItem> result = new ArrayList<>();
            for (ChoiceItem item : items) {
                result.add(item);
                if (item.isFolder() && item.getChildren().size() > 0) {
                    result.addAll(flatItems(item.getChildren()));
                }
            }
            return result;
        }

        /**
         * Joins titles from root to this item, e.g. "A/B/C" for C under B under A, or "" when the
         * item is not in the tree.
         */
        public String getFullPath(List<ChoiceItem> items) {
            final List<ChoiceItem> path = getPathItems(items);
            return path.stream().map(ChoiceItem::toString).collect(Collectors.joining("/"));
        }

        @NotNull
        public List<ChoiceItem> getPathItems(List<ChoiceItem> items) {
            // The synthetic root with code -1 lets one recursive search cover the whole top-level
            // list; its null title keeps it out of the path.
            ChoiceItem root = new ChoiceItem();
            root.code = -1;
            root.getChildren().addAll(items);

            List<ChoiceItem> path = new ArrayList<>();
            search(root, path);
            // search adds the match first and then each ancestor while unwinding, so reversing
            // gives root-to-leaf order.
            Collections.reverse(path);
            return path;
        }

        /**
         * Depth-first search by code; matched nodes and their titled ancestors are appended to
         * path, so the caller should pass an empty list.
         */
        public Optional<ChoiceItem> search(ChoiceItem node, List<ChoiceItem> path) {
            if (node.code == code) {
                path.add(node);
                return Optional.of(node);
            }

            for (ChoiceItem child : node.getChildren()) {
                Optional<ChoiceItem> result = search(child, path);
                if (result.isPresent()) {
                    if (node.toString() != null) {
                        path.add(node);
                    }
                    return result;
                }
            }

            return Optional.empty();
        }

        /**
         * Sorts by title at every level that has children.
         */
        public void sortChildren() {
            children.sort(Comparator.comparing(ChoiceItem::toString));
            for (ChoiceItem item : children) {
                if (item.getChildren().size() > 0) {
                    item.sortChildren();
                }
            }
        }

        /**
         * Collects leaf items only: a folder adds its descendants instead of itself.
         */
        public List<ChoiceItem> getAllChildren() {
            List<ChoiceItem> items = new ArrayList<>();
            for (ChoiceItem i : children) {
                if (i.isFolder()) {
                    items.addAll(i.getAllChildren());
                } else {
                    items.add(i);
                }
            }
            return items;
        }
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // Subclasses add their controls first, so the optional add button always comes last in the
        // row.
        HBox hBox = new HBox(2.0);

        addUIControlsToCardEdit(hBox, field, parent);

        if (shouldShowAddRowButtonInCardEdit(field.getTemplate())) {
            Button addRowButton = new Button();
            addRowButton.getStyleClass().add("button-next-text-field");
            addRowButton.setGraphic(UIUtils.createImageViewWithStyle("icon_plus"));
            addRowButton.setOnAction(event -> openDialogEditNewRowAndAdd(hBox, field));
            hBox.getChildren().add(addRowButton);
        }

        setEditWidth(field, hBox);
        return hBox;
    }

    /**
     * A confirmed title is saved right away and then handed to the subclass UI; a cancelled dialog
     * changes nothing.
     */
    protected void openDialogEditNewRowAndAdd(Node node, EntryField field) {
        final TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(title -> addItem(node, title, field.getTemplate()));
    }


    /**
     * Any change to the returned list passes the whole current list to saver.
     */
    private ObservableList<ChoiceItem> getChoiceItems(ChoiceItems choiceItems, Consumer<List<ChoiceItem>> saver) {
        ObservableList<ChoiceItem> items = FXCollections.observableArrayList(choiceItems.list());

        items.addListener((ListChangeListener<Object>) c -> saver.accept(items));

        return items;
    }

    /**
     * Works on an uncached copy, then commits to the database so the library cache is cleared
     * before the subclass shows the new item.
     */
    private void addItem(Node node, String title, FieldTemplate template) {
        final ChoiceItems choiceItems = listItems(template, false);
        ChoiceItem newItem = choiceItems.create(title);
        saveItems(template, choiceItems.items, choiceItems.sort, true);
        addItemToCardEdit(node, newItem, template);
    }

    protected abstract ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent);
    protected abstract void addItemToCardEdit(Node node, ChoiceItem item, FieldTemplate field);

    /**
     * The button needs a library uuid, a local library owned by the current user, and the
     * create-new-item bit.
     */
    protected boolean shouldShowAddRowButtonInCardEdit(FieldTemplate template) {
        if(template.getLibUUID() == null) {
            return false;
        }
        final boolean libOwner = LibraryHelper.getLocalLibrary(template).isOwner();
        final boolean exOptionSet = isAbleToCreateNewRowWhenEditing(template);
        return libOwner && exOptionSet;
    }

    public boolean isAutoTabs(FieldTemplate template) {
        return isExOptionSet(template, AUTO_TABS);
    }

    public void setAutoTabs(FieldTemplate template, boolean value) {
        setExOptionValue(template, AUTO_TABS, value);
    }

    private boolean isAbleToCreateNewRowWhenEditing(FieldTemplate template) {
        return isExOptionSet(template, ABILITY_CREATE_NEW_ITEM_WHEN_EDIT);
    }

    private void setAbleToCreateNewRowWhenEditing(FieldTemplate template, boolean newValue) {
        setExOptionValue(template, ABILITY_CREATE_NEW_ITEM_WHEN_EDIT, newValue);
    }

    /**
     * Reads the flags from the first template content; a null value means no bit is set.
     */
    protected boolean isExOptionSet(FieldTemplate template, int optionCode) {
        TemplateContent contentExOptions = template.getContents().get(0);
        Integer intContent = contentExOptions.getIntContent();
        return intContent != null && (intContent & optionCode) != 0;
    }

    /**
     * A null value counts as 0. Example: with 1 stored, setting AUTO_TABS gives 1 | 32 = 33, and
     * clearing it again gives 33 & ~32 = 1.
     */
    protected void setExOptionValue(FieldTemplate template, int optionCode, boolean value) {
        Integer intContent = template.getContent().getIntContent();
        if(intContent == null) {
            intContent = 0;
        }
        if(value) {
            intContent = intContent | optionCode;
        } else {
            intContent = intContent & ~optionCode;
        }
        template.getContent().setIntContent(intContent);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return fieldPropertiesBuilder(template, controller).build();
    }

    /**
     * Subclasses can extend the returned builder before build. The create-new-item option appears
     * only when the subclass supports it and the controller reports library fields; the auto-tabs
     * option always appears.
     */
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller) {
        FieldPropertiesBuilder properties = new FieldPropertiesBuilder().addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .addEditInList(template);

        if(isSupportCreateNewItemWhenEditEntry() && controller.isLibraryFields()) {
            properties.add("can_create_new_row_when_editing_choice_fields", Boolean.class, isAbleToCreateNewRowWhenEditing(template),
                v -> setAbleToCreateNewRowWhenEditing(template, v));
        }

        properties.add("choice_field_auto_tabs", Boolean.class, isAutoTabs(template),
                v -> setAutoTabs(template, v));
        return properties;
    }

    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return true;
    }

    @Override
    public String getPropertiesExTitle() {
        return "items";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        // The list editor gets an uncached copy, and its saver writes to the template without
        // committing, so changes are stored only when the template itself is saved.
        final FXMLLoaderHelper<ChoiceItemsListController> loader = new FXMLLoaderHelper<>("/views/choice_items_list.fxml");
        loader.getController()
                .setChoiceItems(listItems(template, false),
                        (items, sort) -> saveItems(template, items, sort, false),
                        createChoiceItemsListOptions());
        return loader.getLayout();
    }

    protected abstract ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions();

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate template) {
        return listItems(template, false)
                .list().stream().map(c -> new DependValue(c.title, String.valueOf(c.code)))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isEditInList(FieldTemplate template) {
        return isExOptionSet(template, 0x1);
    }

    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        MenuButton button = new MenuButton();
        button.setFocusTraversable(false);//убираем фокус при клике
        button.setContentDisplay(ContentDisplay.CENTER);
        button.getStyleClass().add("menu-button-without-arrow");

        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24);
        imageView.setFitWidth(24);
        button.setGraphic(imageView);

        button.getItems().addAll(createChoiceItemMenuItems(entry, field, button));

        return button;
    }

    protected String getEditInListButtonIconId(EntryField field) {
        return "field_general_flat:list.png";
    }

    protected abstract List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, final MenuButton button);

    /**
     * For each content-type dependency, the master field's current values choose the active slave
     * states, and items whose code string is among them are allowed; results from several
     * dependencies are merged. Example: states {"2","5"} with codes 1, 2, 3 leave only 2. Without
     * content dependencies all items pass; if there are some but none has a master field, none
     * pass.
     */
    protected Stream<ChoiceItem> filterItemsByDepends(Entry entry, EntryField field, List<ChoiceItem> values) {
        boolean haveContentDepends = false;
        Set<Integer> allowValues = new HashSet<>();

        FieldDependOptions depends = FieldDependOptions.fromTemplate(field.getTemplate());
        for (FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            IFieldDependType type = FieldDependOptions.types.get(depend.getTypeCode());
            if (type instanceof ChoiceContentDependType) {
                haveContentDepends = true;
                EntryField masterField = entry.getField(depend.getMasterTemplateIndex());
                if (masterField == null) continue;
                Set<String> masterValues = ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField);
                Set<String> slaveStates = depend.getActiveSlaveStates(masterValues);

                // Codes are compared as strings because dependency states are stored as strings.
                values.stream().filter(item -> slaveStates.contains(String.valueOf(item.code))).forEach(v -> allowValues.add(v.code));
            }
        }

        return haveContentDepends ? values.stream().filter(v -> allowValues.contains(v.code)) : values.stream();
    }

    @Override
    public void saveEditInList(FieldTemplate template, boolean value) {
        setExOptionValue(template, 0x1, value);
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    /**
     * Builds one filter per top-level item in stored order, ignoring the sort flag, with the id
     * formed from the template uuid and the item code, e.g. "uuid_3".
     */
    public List<LibraryFilter> getAutoTabFilters(FieldTemplate template) {
        return listItems(template).items.stream()
                .map(i -> new LibraryFilter(template.getUuid() + "_" + i.code, i.title, new LibraryFilter.FilterGroup(createAutoTabFilterItem(template, i))))
                .collect(Collectors.toList());
    }

    /**
     * Subclasses define how an auto tab matches entries holding the given item.
     */
    protected abstract LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item);

}
