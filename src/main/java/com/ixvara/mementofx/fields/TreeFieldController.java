/*
 * Implements the tree field type, in which each entry stores the codes of the chosen items from a
 * nested item list of the template. Those codes are shown as item titles or full paths in the card
 * view, table column, text value and script value. The codes are edited through a ChoiceTreeView
 * held either in a MenuButton in the card editor or in a PopOver opened from the list view. The
 * other edit methods find the tree through the HBox that addUIControlsToCardEdit builds, so that
 * node must exist before they run. Every save path writes the codes as one comma-joined string.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ChoiceItemsTreeController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TreeFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TreeFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.TreeContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.dialogs.EditTreeItemDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TreeFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.TreeFieldGroupBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.ChoiceTreeTableCell;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TreeFieldController extends MultiChoiceFieldController {

    /**
     * Each option is a separate bit in the template's extended options, so the options combine
     * freely; for example, 0x0040 | 0x0100 turns on multi-selection and full-path display
     * together.
     */
    private static final int MULTISELECTION_OPTION = 0x0040;
    private static final int EXPAND_ALL_OPTION     = 0x0080;
    private static final int DISPLAY_ITEM_PATH     = 0x0100;

    public void setAllowMultiSelection(FieldTemplate field, boolean value) {
        setExOptionValue(field, MULTISELECTION_OPTION, value);
    }

    public boolean isAllowMultiSelection(FieldTemplate field) {
        return isExOptionSet(field, MULTISELECTION_OPTION);
    }

    public void setExpandAllByDefault(FieldTemplate field, boolean value) {
        setExOptionValue(field, EXPAND_ALL_OPTION, value);
    }

    public boolean isExpandAllByDefault(FieldTemplate field) {
        return isExOptionSet(field, EXPAND_ALL_OPTION);
    }

    public void setDisplayItemPath(FieldTemplate field, boolean value) {
        setExOptionValue(field, DISPLAY_ITEM_PATH, value);
    }

    public boolean isDisplayItemPath(FieldTemplate field) {
        return isExOptionSet(field, DISPLAY_ITEM_PATH);
    }

    @Override
    public String getTitle() {
        return "field.type.tree";
    }

    @Override
    public String getCode() {
        return "ft_tree";
    }

    /**
     * Turns the item tree into one list so that nested items can be matched by code; callers that
     * filter this list keep its order, not the order of the selection set.
     */
    public List<ChoiceItem> flatItems(FieldTemplate field) {
        return ChoiceItem.flatItems(listItems(field).list());
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate field, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ChoiceItemsTreeController> loader = new FXMLLoaderHelper<ChoiceItemsTreeController>("/views/choice_items_tree.fxml");
        loader.getController().setChoiceItems(listItems(field, false), (items, sort) -> saveItems(field, items, sort, false));
        return loader.getLayout();
    }

    @Override
    public String getStringValue(EntryField field, String delimiter) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return getStringValue(field.getTemplate(), delimiter, selected);
    }

    @NotNull
    private String getStringValue(FieldTemplate field, String delimiter, Set<Integer> selected) {
        List<ChoiceItem> items = listItems(field).list();
        boolean fullPath = isDisplayItemPath(field);
        return flatItems(field).stream().
                filter((i) -> selected.contains(i.code)).
                map((i) -> fullPath ? i.getFullPath(items) : i.title).
                collect(Collectors.joining(delimiter));
    }

    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
        ChoiceItems choiceItems = listItems(field.getTemplate());

        // The button starts with the stored value; the listener below then updates its text from
        // the live tree selection, using the template's delimiter.
        MenuButton mb = new MenuButton(getStringValue(field));
        String delimiter = getMultiJsonOptions(field.getTemplate()).getDelimiter();

        ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        itemsTree.getSelected().addListener((SetChangeListener<Object>) (change) -> mb.setText(getStringValue(field.getTemplate(), delimiter, itemsTree.getSelected())));
        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));

        // Turning off hide-on-click keeps the menu open while items are clicked, so that several
        // can be checked in one visit.
        CustomMenuItem customMenuItem = new CustomMenuItem(itemsTree);
        customMenuItem.setHideOnClick(false);
        mb.getItems().add(customMenuItem);

        hBox.getChildren().add(mb);
        mb.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(mb, Priority.ALWAYS);
        // The selection lives in the tree view, and getCheckedItemCodes reads it back from there,
        // so no observable list is handed back.
        return FXCollections.emptyObservableList();
    }

    @Override
    protected String getEditInListButtonIconId(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        // Uses the icon of the first selected item that has one, in flat-list order; the generic
        // list icon is the fallback when nothing is selected or no selected item has an icon.
        return flatItems(field.getTemplate()).stream().
                filter(i -> selected.contains(i.code)).
                filter(ChoiceItem::isHaveIcon).
                map((c) -> c.icon).
                findFirst().
                orElse("field_general_flat:list.png");
    }

    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setContentDisplay(ContentDisplay.CENTER);
        button.getStyleClass().add("menu-button-without-arrow");
        // The icon is loaded at size 32 and then scaled down to 24 by the fit width and height.
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24.0);
        imageView.setFitWidth(24.0);
        button.setGraphic(imageView);
        button.setOnAction(actionEvent -> showPopupTreeView(entry, field, button));
        return button;
    }

    // Open pop-overs keyed by field template UUID; a second click on the same field closes it
    private static final Map<String, PopOver> currentEditFieldPopOvers = new HashMap<>();

    private void showPopupTreeView(Entry entry, EntryField field, Button button) {
        // The default saver writes the new codes through entry.editField in the template's
        // library, as a comma-joined string in the set's iteration order, for example "3,7".
        showPopupTreeView(entry, field, button, (selected) -> {
            entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, selected,
                    (codes, inst) -> inst.getContent().setStringContent(codes.stream().map(String::valueOf).collect(Collectors.joining(","))),
                    () -> { });
        });
    }

    /**
     * Builds a fresh tree and then toggles: if a pop-over for this template is already open, the
     * click only hides it, and that hiding triggers the save in onHidden; otherwise it opens a new
     * pop-over.
     */
    public void showPopupTreeView(final Entry entry, final EntryField field, Button button, Consumer<Set<Integer>> saver) {
        ChoiceItems choiceItems = listItems(field.getTemplate());
        ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));

        // Only the items that pass the entry's depend rules stay visible in the tree; their codes
        // become the tree filter.
        Set<Integer> filteredItems = filterItemsByDepends(entry, field, ChoiceItem.flatItems(choiceItems.list())).map(ChoiceItem::getCode).collect(Collectors.toSet());
        itemsTree.setFilter(filteredItems);

        if (currentEditFieldPopOvers.containsKey(field.getTemplate().getUuid())) {
            currentEditFieldPopOvers.get(field.getTemplate().getUuid()).hide();
        } else {
            PopOver popup = new PopOver(itemsTree);
            popup.setTitle(field.getTemplate().getTitle());
            Bounds bounds = button.getBoundsInLocal();
            Bounds screenBounds = button.localToScreen(bounds);
            // Puts the arrow at the top when the button's top edge is in the upper half of the
            // primary screen; for example, on a screen 1080 pixels high, a button at y=300 is
            // below 540, so TOP_LEFT is used.
            popup.setArrowLocation(screenBounds.getMinY() < Screen.getPrimary().getBounds().getHeight() / 2 ? PopOver.ArrowLocation.TOP_LEFT : PopOver.ArrowLocation.BOTTOM_LEFT);
            popup.setCloseButtonEnabled(true);
            popup.setHeaderAlwaysVisible(true);
            popup.setOnHidden(windowEvent -> {
                // The map entry is removed first, so that the next click opens a new pop-over
                // instead of trying to hide this closed one.
                currentEditFieldPopOvers.remove(field.getTemplate().getUuid());
                // The saver runs only when the selection differs from the stored codes, so closing
                // without a change does not edit the entry.
                if (!getSelectedItemCodes(field).equals(itemsTree.getSelected())) {
                    saver.accept(itemsTree.getSelected());
                }
            });
            popup.show(button);
            // The pop-over is registered after show, under the template UUID, which makes a later
            // click on any button for this template hide it.
            currentEditFieldPopOvers.put(field.getTemplate().getUuid(), popup);
        }
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node node) {
        return getEditTreeView(node).getSelected().stream().map(String::valueOf);
    }

    public MenuButton getMenuButton(Node node) {
        // This assumes the node is the HBox from addUIControlsToCardEdit with the MenuButton at
        // index 0; any other node makes the cast fail.
        HBox hBox = (HBox)node;
        return (MenuButton) hBox.getChildren().get(0);
    }

    public ChoiceTreeView getEditTreeView(Node editNode) {
        MenuButton menuButton = getMenuButton(editNode);
        return (ChoiceTreeView) (((CustomMenuItem)menuButton.getItems().get(0)).getContent());
    }

    @Override
    public void setEditFieldChangeListener(Node editView, final EntryField field, final Callback<EntryField, Void> listener) {
        ChoiceTreeView treeView = getEditTreeView(editView);
        // The listener is called with the field on each single add or remove in the selection set.
        treeView.getSelected().addListener((SetChangeListener<Object>) observable -> listener.call(field));
    }

    @Override
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate field, ILibraryFieldsGetter controller) {
        return super.fieldPropertiesBuilder(field, controller).
                add("tree_field_multiselect", Boolean.class, isAllowMultiSelection(field), (b) -> setAllowMultiSelection(field, b)).
                add("tree_field_expand", Boolean.class, isExpandAllByDefault(field), (b) -> setExpandAllByDefault(field, b)).
                add("tree_field_full_path", Boolean.class, isDisplayItemPath(field), (b) -> setDisplayItemPath(field, b));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The binding reports the field as valid only while at least one item is selected, and it
        // keeps tracking the selection after this call.
        property.bind(Bindings.size(getEditTreeView(node).getSelected()).isNotEqualTo(0));
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        // The parsed items are stored as comma-joined codes. The flag passed here is always true,
        // where setCardEditValue passes the template's multi-selection option.
        return new TreeFieldParser(true,
                (field, choiceItems) -> field.getContent().setStringContent(choiceItems.stream().map((i) -> String.valueOf(i.code)).collect(Collectors.joining(","))));
    }

    @Override
    public IFieldExporter getExporter() {
        return new TreeFieldExporter();
    }

    @Override
    public void setCardEditValue(final EntryField field, Node node, Object value) {
        ObservableSet<Integer> selected = getEditTreeView(node).getSelected();
        // The old selection is cleared first, so a null value leaves the tree with nothing
        // selected.
        selected.clear();

        if (value == null)
            return;

        // The value is parsed as comma-delimited. Both the items the parser matches and the items
        // it reports through the add listener go into the selection. A parse failure is only
        // printed, and the selection stays as the parser left it.
        try {
            (new TreeFieldParser(isAllowMultiSelection(field.getTemplate()), (f, choiceItems) -> choiceItems.forEach((c) -> selected.add(c.getCode()))).
                    setItemAddListener((item) -> selected.add(item.getCode()))).
                    parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new TreeContentDependType());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<List<ChoiceItem>> column = new FieldTableColumn<List<ChoiceItem>>(field);
        // The flat and nested item lists are captured once, when the column is made, so its cells
        // use the tree as it was at that time.
        List<ChoiceItem> flatItems = flatItems(field);
        ChoiceItems items = listItems(field);

        String delimiter = getMultiJsonOptions(field).getDelimiter();
        boolean displayPath = isDisplayItemPath(field);
        column.setCellFactory(param -> new ChoiceTreeTableCell(field, displayPath, delimiter, items));
        column.setCellValueFactory(param -> {
            // Each row's value is the list of flat items whose codes are selected in that entry's
            // field for this template.
            Set<Integer> selected = getSelectedItemCodes(param.getValue().getField(field.getUuid()));
            return new SimpleObjectProperty<List<ChoiceItem>>(flatItems.stream().
                    filter(c -> selected.contains(c.getCode())).
                    collect(Collectors.toList()));
        });
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) -> {
            // An edit commit stores the edited items as comma-joined codes.
            inst.getContent().setStringContent(val.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(",")));
        }));
        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item) {
        // The auto-tab filter rule matches the single code of the given item.
        return new LibraryFilter.FilterItem(template.getUuid(), new TreeFieldFilter.TreeFieldFilterRule().addCode(item.code));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TreeFieldFilter();
    }

    /**
     * Each selected item is expanded into its path items from getPathItems, and their codes are
     * collected as strings into a set, so a code on several paths appears once.
     */
    private Set<String> getDependMasterValues(Set<Integer> selected, FieldTemplate template) {
        List<ChoiceItem> items = listItems(template).list();
        return flatItems(template).stream().
                filter(i -> selected.contains(i.getCode())).
                flatMap(i -> i.getPathItems(items).stream()).
                map(i -> String.valueOf(i.code)).
                collect(Collectors.toSet());
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
        return getDependMasterValues(getEditTreeView(editView).getSelected(), template);
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        return getDependMasterValues(getSelectedItemCodes(field), field.getTemplate());
    }

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate template) {
        // Every item in the tree is offered as a depend value, labelled with its full path and
        // keyed by its code as a string.
        List<ChoiceItem> items = listItems(template).list();
        return flatItems(template).stream().map(c -> new DependValue(c.getFullPath(items), String.valueOf(c.code))).collect(Collectors.toList());
    }

    @Override
    public String getRawStringValue(EntryField field) {
        // The raw value always uses full paths joined with ",", whatever the path-display option
        // is.
        List<ChoiceItem> items = listItems(field.getTemplate()).list();
        return getSelected(field).stream().
                map(i -> i.getFullPath(items)).
                collect(Collectors.joining(","));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<ChoiceItem> items = listItems(field.getTemplate()).list();
        // Scripts receive the full paths of the selected items as a ScriptableList.
        return new ScriptableList(scope, getSelected(field).stream().
                map(i -> i.getFullPath(items)).
                collect(Collectors.toList()));
    }

    /**
     * The selected items come out in flat-list order; stored codes that match no item are skipped.
     */
    private List<ChoiceItem> getSelected(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return flatItems(field.getTemplate()).stream().
                filter(i -> selected.contains(i.getCode())).
                collect(Collectors.toList());
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // One label is added per selected item, with gaps of 5 pixels both ways, so the items wrap
        // across lines.
        FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
        List<ChoiceItem> items = listItems(field.getTemplate()).list();
        boolean fullPath = isDisplayItemPath(field.getTemplate());
        getSelected(field).forEach(i -> {
            flowPane.getChildren().add(createCardViewItemNode(items, i, fullPath));
        });
        return flowPane;
    }

    private Node createCardViewItemNode(List<ChoiceItem> items, ChoiceItem item, boolean fullPath) {
        Label label = new Label(fullPath ? item.getFullPath(items) : item.title);
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        // The item color is applied only when the item asks for colored text and has a color set.
        if (item.useColorForText && item.color != null) {
            label.setTextFill(ColorUtils.colorFromInt(item.color));
        }
        if (item.isHaveIcon()) {
            label.setGraphic(new ImageView(item.getIcon(16)));
        }
        return label;
    }

    @Override
    protected void openDialogEditNewRowAndAdd(Node node, EntryField field) {
        EditTreeItemDialog dialog = new EditTreeItemDialog(listItems(field.getTemplate()).list());
        MementoApp.app.initTheme(dialog);
        dialog.showAndWait().ifPresent((p) -> {
            // The items are reloaded with listItems(field, false) before the new item is created.
            // They are then saved with a final flag of true, where the properties editor passes
            // false, and only after that is the item pushed into the open editor's tree.
            ChoiceItems choiceItems = listItems(field.getTemplate(), false);
            ChoiceItem newItem = choiceItems.create(p.getKey(), p.getValue());
            saveItems(field.getTemplate(), choiceItems.list(), choiceItems.isSort(), true);
            addItemToCardEdit(node, newItem, field.getTemplate());
        });
    }

    @Override
    protected void addItemToCardEdit(Node node, ChoiceItem item, FieldTemplate template) {
        ChoiceTreeView treeView = getEditTreeView(node);
        // The tree view is given the current list from listItems, together with the new item, so
        // it can place that item.
        treeView.onAddNewItem(listItems(template).list(), item);
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new TreeFieldGroupBuilder();
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        List<ChoiceItem> items = listItems(field.getTemplate()).list();
        return getSelected(field).stream().map(i -> i.getFullPath(items)).collect(Collectors.toList());
    }
}
