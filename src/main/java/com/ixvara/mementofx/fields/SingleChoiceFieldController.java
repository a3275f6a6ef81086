/*
 * Single-choice field controller. The stored value is the integer code of one choice item, held in
 * the field's int content. Null or EMPTY_VALUE means nothing is chosen. Codes are resolved against
 * the template's item list through listItems and getByCode to get an item's title, colour and
 * icon. The card editor is an HBox with a ComboBox, which getComboBox digs out for saving,
 * validation, dependency values, change listeners, adding items and setting values from text. The
 * card editor, table column, list menu and CSV parser all store the chosen item's code, or
 * EMPTY_VALUE when none is chosen.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.controllers.ChoiceItemsListController;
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
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.SingleChoiceFieldFilter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.SingleChoiceTableCell;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

public class SingleChoiceFieldController extends ChoiceFieldControllerBase implements IColoredField {
    /**
     * Sentinel code meaning no item is selected. Choice item codes are compared against it, so
     * getSelectedItemCode reports null content as this value too.
     */
    public static final int EMPTY_VALUE = -1;

    @Override
    public String getTitle() {
        return "field.type.singlechoice";
    }

    @Override
    public String getCode() {
        return "ft_str_list";
    }

    @Override
    public String getStringValue(EntryField field) {
        ChoiceItem item = getSelectedItem(field);
        return item != null ? item.title : "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // The null check comes first because comparing a null Integer with an int would throw when
        // unboxed. Null and -1 both count as empty.
        return field.getContent().getIntContent() == null || field.getContent().getIntContent() == EMPTY_VALUE;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Sorting uses the displayed titles with a collator, so entries with no selection sort as
        // "".
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    protected int getSelectedItemCode(EntryField field) {
        return field.getContent().getIntContent() != null ? field.getContent().getIntContent().intValue() : EMPTY_VALUE;
    }

    public ChoiceItem getSelectedItem(EntryField field) {
        // getSelectedItem, getStringValue and getColor all go through this lookup. Callers treat a
        // null result as no selection.
        return listItems(field.getTemplate()).getByCode(getSelectedItemCode(field));
    }

    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
        ChoiceItems choiceItems = listItems(field.getTemplate());
        ComboBox<ChoiceItem> choiceBox = new ComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
        choiceBox.setCellFactory(param -> new ChoiceItemCell());
        // Preselects the item whose code is stored in the field. The returned list is the combo's
        // own item list, so callers see items added later.
        choiceBox.getSelectionModel().select(choiceItems.getByCode(getSelectedItemCode(field)));

        hBox.getChildren().add(choiceBox);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(choiceBox, Priority.ALWAYS);
        return choiceBox.getItems();
    }

    /**
     * List cell that shows each item's title with its icon when it has one.
     */
    public static class ChoiceItemCell extends ListCell<ChoiceItem> {
        @Override
        protected void updateItem(ChoiceItem choiceItem, boolean empty) {
            super.updateItem(choiceItem, empty);
            // Reused cells must drop the text and graphic of their previous item when they become
            // empty.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setText(choiceItem.title);
                setGraphic(choiceItem.isHaveIcon() ? new ImageView(choiceItem.getIcon(16)) : null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void saveCardEdit(Node valueBox, EntryField field) {
        ComboBox<ChoiceItem> choiceBox = getComboBox(valueBox);
        ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
        // A missing selection is saved as EMPTY_VALUE rather than null, so reading it back gives
        // the same code as unset content.
        field.getContent().setIntContent(selectItem != null ? selectItem.code : EMPTY_VALUE);
    }

    @Override
    public IFieldFilter getFilter() {
        return new SingleChoiceFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate fieldTemplate) {
        FieldContent content = new FieldContent();
        // Content starts as empty. Only the first item flagged as the default, in list order,
        // replaces it; later flagged items are ignored.
        content.setIntContent(EMPTY_VALUE);
        listItems(fieldTemplate).list().stream().filter(c -> c.defaultValue).findFirst().ifPresent(c -> content.setIntContent(c.code));
        return content;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node node, FieldTemplate template) {
        // Dependency values are the chosen code as a string; for example, code 3 gives {"3"}. With
        // nothing chosen the set is empty. This version reads the live combo, and
        // getViewDependMasterValues reads the saved field.
        ChoiceItem selectItem = getComboBox(node).getSelectionModel().getSelectedItem();
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        ChoiceItem selectItem = getSelectedItem(field);
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> onValueChange) {
        // An invalidation listener runs on every selection change, including the clearSelection
        // done in setCardEditValue.
        getComboBox(node).getSelectionModel().selectedItemProperty()
                .addListener(observable -> onValueChange.call(field));
    }

    @Override
    public Integer getColor(EntryField field) {
        ChoiceItem item = getSelectedItem(field);
        // The item's own colour may be null, which also yields null.
        return item != null ? item.color : null;
    }

    @Override
    protected void addItemToCardEdit(Node valueBox, ChoiceItem choiceItem, FieldTemplate template) {
        ComboBox<ChoiceItem> comboBox = getComboBox(valueBox);
        // A newly created item is appended and selected at once, so a later save stores its code.
        comboBox.getItems().add(choiceItem);
        comboBox.getSelectionModel().select(choiceItem);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = (Label) super.createCardView(field, parent);
        applyLabelChoiceItemColor(field, label, true);

        return label;
    }

    private void applyLabelChoiceItemColor(EntryField field, Label label, boolean icon) {
        ChoiceItem selectItem = getSelectedItem(field);
        if (selectItem != null) {
            // Text is tinted only when the item both asks for coloured text and has a colour. The
            // icon is added only when asked for: card views request it and list status views do
            // not.
            if (selectItem.useColorForText && selectItem.color != null) {
                label.setTextFill(ColorUtils.colorFromInt(selectItem.color));
            }
            if (icon && selectItem.isHaveIcon()) {
                label.setGraphic(new ImageView(selectItem.getIcon(16)));
            }
        }
    }

    @Override
    public Node createListStatusView(EntryField field) {
        Label label = (Label)super.createListStatusView(field);
        applyLabelChoiceItemColor(field, label, false);

        return label;
    }

    @Override
    public IFieldParser getFieldParser() {
        // CSV import keeps only the first parsed item and stores EMPTY_VALUE when none was parsed.
        return new ChoiceFieldParser(false, (field, choiceItems) ->
            field.getContent().setIntContent(choiceItems.size() > 0 ? choiceItems.get(0).code : EMPTY_VALUE));
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
        return new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true);
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setIntContent(0);
        return content;
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new ChoiceContentDependType());
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton menuButton) {
        ChoiceItem selectedItem = getSelectedItem(field);
        ToggleGroup toggleGroup = new ToggleGroup();
        // Items are filtered by the entry's dependencies before menu items are built. All menu
        // items share one ToggleGroup, so at most one is checked. The userData holds the code,
        // which is later used to find the item to reselect.
        return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list()).map(choiceItem -> {
            RadioMenuItem item = new RadioMenuItem(choiceItem.title);
            item.setUserData(choiceItem.code);
            item.setToggleGroup(toggleGroup);
            // Mnemonic parsing is off so underscores in item titles show literally.
            item.setMnemonicParsing(false);
            if (choiceItem.isHaveIcon()) {
                item.setGraphic(new ImageView(choiceItem.getIcon(16)));
            }
            item.setSelected(selectedItem != null && selectedItem.code == choiceItem.code);
            item.selectedProperty().addListener((observableValue, aBoolean, isSelected) -> {
                // Deselect events are ignored. So is selecting the item whose code is already
                // stored. This also keeps the reselection done by the last editField callback from
                // starting a second edit.
                if (!isSelected) return;
                int selectedItemCode = getSelectedItemCode(field);
                if (selectedItemCode == choiceItem.code) return;
                // The library is looked up by the template's library UUID. The edit callback sets
                // the int content to this item's code. The final callback rechecks the menu item
                // whose code was stored before this change, found by its userData.
                entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field,
                        isSelected, (b, inst) -> inst.getContent().setIntContent(choiceItem.code), () -> {
                            menuButton.getItems().stream().filter(mi -> (int) mi.getUserData() == selectedItemCode).findFirst()
                                    .ifPresent(i -> ((RadioMenuItem)i).setSelected(true));
                        });
            });
            return item;
        }).collect(Collectors.toList());
    }

    @Override
    protected String getEditInListButtonIconId(EntryField field) {
        ChoiceItem selected = getSelectedItem(field);
        // The button shows the selected item's icon when it has one and otherwise falls back to
        // the base icon.
        return selected != null && selected.isHaveIcon() ? selected.icon : super.getEditInListButtonIconId(field);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty valid) {
        // The field is valid exactly while the combo has a selected item.
        valid.bind(getComboBox(node).getSelectionModel().selectedItemProperty().isNotNull());
        return true;
    }

    public ComboBox<ChoiceItem> getComboBox(Node valueBox) {
        // valueBox must be an HBox whose first child is the ComboBox added by
        // addUIControlsToCardEdit. Any other layout throws a ClassCastException.
        HBox hBox = (HBox)valueBox;
        return (ComboBox)hBox.getChildren().get(0);
    }

    @Override
    public void setCardEditValue(EntryField field, Node valueBox, Object val) {
        ComboBox<ChoiceItem> comboBox = getComboBox(valueBox);
        // The selection is cleared first, so a null value or text that fails to parse leaves
        // nothing selected.
        comboBox.getSelectionModel().clearSelection();
        if (val == null) {
            return;
        }

        try {
            // The value's text is parsed with "," as the separator. Parsed items that the parser
            // hands to the add listener are appended to the combo. Only the first parsed item is
            // selected. Parse errors are printed and the cleared selection is kept.
            new ChoiceFieldParser(false, (f, choiceItems) -> {
                // single
                if (choiceItems.size() > 0) {
                    comboBox.getSelectionModel().select(choiceItems.get(0));
                }
            }).setItemAddListener(i -> comboBox.getItems().add(i))
                    .parse(field, val.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        // Values can be exported internally only from this controller type or its subclasses.
        return type instanceof SingleChoiceFieldController;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<ChoiceItem> column = new FieldTableColumn<>(field);
        // The item list is fetched once when the column is built, and each cell copies it into its
        // own observable list.
        ChoiceItems choiceItems = listItems(field);
        column.setCellFactory(param -> new SingleChoiceTableCell<>(FXCollections.observableArrayList(choiceItems.list())));
        column.setCellValueFactory(entryPropertyCellDataFeatures ->
                new SimpleObjectProperty<>(getSelectedItem(entryPropertyCellDataFeatures.getValue().getField(field.getUuid()))));
        // An edit commit stores the chosen code, or EMPTY_VALUE for no choice, the same way
        // saveCardEdit does.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) -> inst.getContent().setIntContent(val != null ? val.code : EMPTY_VALUE)));
        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem choiceItem) {
        // The auto tab for an item filters entries to those whose stored code equals that item's
        // code.
        return new LibraryFilter.FilterItem(template.getUuid(), new SingleChoiceFieldFilter.SingleChoiceFieldFilterRule().addCode(choiceItem.code));
    }
}
