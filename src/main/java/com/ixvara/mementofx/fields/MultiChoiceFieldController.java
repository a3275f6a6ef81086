/*
 * Multiple choice fields store the selected item codes as a comma-separated string of integers in
 * the field's string content, for example "3,7". Reading paths, such as display text, script
 * values, string lists, table cells and dependency values, parse that string with
 * getSelectedItemCodes and map the codes to ChoiceItems through listItems. Writing paths, such as
 * card save, CSV parsing, menu toggles and table edit commits, join the codes back with ",". The
 * card editor is an HBox whose first child is a CheckComboBox, and getCheckComboBox depends on
 * that layout. The display delimiter comes from the template's JSON options and defaults to ", ".
 * It is separate from the storage comma.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MultiChoiceFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.MultiChoiceFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.mozilla.javascript.Scriptable;

public class MultiChoiceFieldController extends ChoiceFieldControllerBase implements IMultipleValuesFieldType {

    @Override
    public String getTitle() {
        return "field.type.multichoice";
    }

    @Override
    public String getCode() {
        return "ft_multy_str_list";
    }

    @Override
    public String getStringValue(EntryField field) {
        // The display text uses the delimiter configured on the template, not the storage comma.
        return getStringValue(field, getMultiJsonOptions(field.getTemplate()).getDelimiter());
    }

    public String getStringValue(EntryField field, String delimiter) {
        // Selected codes come back as a set, so a code repeated in the stored string shows up only
        // once.
        List<ChoiceItem> selectedItems = listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field));
        return StringUtils.join(selectedItems, delimiter);
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // An empty or null stored string counts as empty. This includes the "" that default
        // content produces when no item is flagged as default.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Every pair compares as equal, so this field never orders entries. This matches isSorted
        // returning false.
        return 0;
    }

    public Set<Integer> getSelectedItemCodes(EntryField field){
        String stringContent = field.getContent().getStringContent();
        if (StringUtils.isEmpty(stringContent))
            return Collections.emptySet();
        // Each part is trimmed before parsing, so "3, 7,3" becomes {3, 7}. A part that is not an
        // integer throws NumberFormatException.
        return Arrays.stream(stringContent.split(",")).map(c -> Integer.parseInt(c.trim())).collect(Collectors.toSet());
    }

    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
        ChoiceItems choiceItems = listItems(field.getTemplate());
        List<ChoiceItem> selectedItems = choiceItems.getByCodes(getSelectedItemCodes(field));

        CheckComboBox<ChoiceItem> comboBox = new CheckComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
        // The editor opens with the stored selection already checked.
        selectedItems.forEach(i -> comboBox.getCheckModel().check(i));

        hBox.getChildren().add(comboBox);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(comboBox, Priority.ALWAYS);
        return comboBox.getItems();
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // Checked codes are joined in check-model order. With nothing checked the content becomes
        // "".
        field.getContent().setStringContent(getCheckedItemCodes(node).collect(Collectors.joining(",")));
    }

    protected Stream<String> getCheckedItemCodes(Node node) {
        CheckComboBox<ChoiceItem> choiceBox = getCheckComboBox(node);
        return choiceBox.getCheckModel().getCheckedItems().stream().map(i -> String.valueOf(i.code));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty isCanSave) {
        // The binding stays live, so saving is allowed only while at least one item is checked.
        isCanSave.bind(Bindings.size(getCheckComboBox(node).getCheckModel().getCheckedItems()).isNotEqualTo(0));
        return true;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // Only items flagged as default are preselected: if items 1 and 4 are flagged, the content
        // is "1,4".
        content.setStringContent(listItems(template).list()
                .stream().filter(c -> c.defaultValue)
                .map(c -> String.valueOf(c.code))
                .collect(Collectors.joining(",")));
        return content;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public IFieldFilter getFilter() {
        return new MultiChoiceFieldFilter();
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
        // Master values for dependent fields are code strings. This edit-time version reads the
        // unsaved checks in the editor.
        return getCheckedItemCodes(editView).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        // The view-time version reads the stored content instead of the editor.
        return getSelectedItemCodes(field).stream().map(String::valueOf).collect(Collectors.toSet());
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
        // The listener fires on any change to the checked list and receives the field, not the new
        // selection.
        getCheckComboBox(editView).getCheckModel().getCheckedItems().addListener((ListChangeListener<Object>) observable -> {
            listener.call(field);
        });
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts get a list of the selected items' string forms rather than their numeric codes.
        return new ScriptableList(scope,
                listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field)).stream()
                        .map(ChoiceItem::toString).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        // Parsed items are stored in the same comma-joined code form as every other write.
        return new ChoiceFieldParser(true,
                (field, choiceItems) -> field.getContent().setStringContent(
                        choiceItems.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(","))));
    }

    @Override
    public IFieldExporter getExporter() {
        return new MultiChoiceFieldExporter();
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
        return new ChoiceItemsListController.ChoiceItemsListOptions(true, false, false);
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, final EntryField field, final MenuButton menuButton) {
        // This snapshot only sets each menu item's initial check state. Toggles later read the
        // content again.
        final Set<Integer> selectedItems = getSelectedItemCodes(field);
        return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list())
                .map(choiceItem -> {
                    CheckMenuItem menuItem = new CheckMenuItem(choiceItem.title);
                    menuItem.setUserData(choiceItem.code);
                    menuItem.setMnemonicParsing(false);
                    menuItem.setSelected(selectedItems.contains(choiceItem.code));
                    menuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // The content is read again at toggle time. When the new check state
                        // already matches it, no edit starts, so setting a selection from code, as
                        // the last callback below does, does not begin another edit.
                        final Set<Integer> currentCodes = getSelectedItemCodes(field);
                        if (newValue && currentCodes.contains(choiceItem.code) ||
                                !newValue && !currentCodes.contains(choiceItem.code))
                            return;

                        // The codes are copied first because getSelectedItemCodes may return the
                        // immutable Collections.emptySet().
                        final Set<Integer> codes = new HashSet<>(currentCodes);
                        if (newValue)
                            codes.add(choiceItem.code);
                        else
                            codes.remove(choiceItem.code);

                        // The library is found by the template's library UUID. The final callback
                        // puts every menu item back to the codes seen before this toggle, and it
                        // assumes each item is a CheckMenuItem holding an Integer code.
                        entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()),
                                field,
                                newValue,
                                (b, inst) -> inst.getContent().setStringContent(codes.stream().map(String::valueOf)
                                        .collect(Collectors.joining(","))),
                                () -> menuButton.getItems().forEach(i -> ((CheckMenuItem) i).setSelected(
                                        currentCodes.contains((Integer) i.getUserData()))));
                    });
                    return menuItem;
                }).collect(Collectors.toList());
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Checks are cleared first, so a null value leaves nothing selected.
        getCheckComboBox(node).getCheckModel().clearChecks();
        if (value == null)
            return;

        try {
            // The value is parsed with "," as separator. Items the parser adds are put into the
            // combo's list through the listener, and parsed items are checked. A parse error is
            // only printed, and the checks stay cleared.
            new ChoiceFieldParser(true,
                    (field1, choiceItems) ->
                            choiceItems.forEach(c -> getCheckComboBox(node).getCheckModel().check(c)))
                    .setItemAddListener(item -> {
                        getCheckComboBox(node).getItems().add(item);
                    }).parse(field, value.toString(),
                    new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        return listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field)).stream()
                .map(ChoiceItem::toString).collect(Collectors.toList());
    }

    public static class MultyFieldJsonOptions extends FieldJsonOptionBase {
        public String delimiter;

        public String getDelimiter() {
            // A null delimiter falls back to ", ".
            return delimiter != null ? delimiter : ", ";
        }

        public MultyFieldJsonOptions setDelimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return MultyFieldJsonOptions.class;
    }

    public MultyFieldJsonOptions getMultiJsonOptions(FieldTemplate template) {
        return (MultyFieldJsonOptions) getJsonOptions(template);
    }

    @Override
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Editing this property writes the new delimiter into the template's JSON options straight
        // away.
        return super.fieldPropertiesBuilder(template, controller)
                .add("delimiter", String.class, getMultiJsonOptions(template).getDelimiter(),
                        s -> saveJsonOptions(template, getMultiJsonOptions(template).setDelimiter(s)));
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        // Inner export values are accepted only from another multiple choice field.
        return (type instanceof MultiChoiceFieldController);
    }

    private CheckComboBox<ChoiceItem> getCheckComboBox(Node node) {
        HBox hBox = (HBox) node;
        // The cast depends on the layout from addUIControlsToCardEdit, where the CheckComboBox is
        // the HBox's first child.
        return (CheckComboBox<ChoiceItem>) hBox.getChildren().get(0);
    }

    @Override
    protected void addItemToCardEdit(Node node, ChoiceItem item, FieldTemplate template) {
        CheckComboBox<ChoiceItem> checkComboBox = getCheckComboBox(node);
        // The current checks are copied before the item list changes so they can be restored
        // together with the new item: with A and B checked, adding C leaves A, B and C checked.
        List<ChoiceItem> selected = new ArrayList<>(checkComboBox.getCheckModel().getCheckedItems());
        checkComboBox.getItems().add(item);

        selected.add(item);
        selected.forEach(checkComboBox.getCheckModel()::check);
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<ObservableList<ChoiceItem>> column = new FieldTableColumn<>(field);
        // The choice list is read once when the column is built, and all cells share it.
        final ChoiceItems choiceItems = listItems(field);

        column.setCellFactory(param ->
                new CheckComboBoxTableCell<>(null, FXCollections.observableArrayList(choiceItems.list())));

        // Each cell's value is the list of selected items read from the row entry's field with
        // this template's UUID.
        column.setCellValueFactory(param ->
                new SimpleObjectProperty<>(FXCollections.observableArrayList(
                        choiceItems.getByCodes(getSelectedItemCodes(param.getValue().getField(field.getUuid()))))));

        // A committed edit writes the edited list back as comma-joined codes.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,
                (val, inst) -> inst.getContent().setStringContent(
                        val.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(",")))));
        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item) {
        // The auto tab filter keeps entries whose selection includes this item's code.
        return new LibraryFilter.FilterItem(template.getUuid(),
                new MultiChoiceFieldFilter.MultiChoiceFieldFilterRule().addCode(item.code));
    }
}
