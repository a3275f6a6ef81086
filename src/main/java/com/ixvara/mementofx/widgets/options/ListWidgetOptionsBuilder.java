/*
 * Builds the editing UI for list widgets and writes the edited settings back into the widget's
 * JSON options. An edit model is filled from the stored options. The main tab shows a property
 * sheet whose editors write straight into that model, and save copies the model's values onto the
 * options object and serializes it with Gson. The sheet is rebuilt from scratch whenever the list
 * type or the item action changes, because those two choices decide which rows appear.
 * createWidgetMainOptionsNode and save both cast the model they receive, so it must be the
 * ListWidgetEditModel made by createWidgetEditModel.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.fields.properties.CodeFieldPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.fields.properties.SortPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.SimpleTitledObject;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ListWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    /**
     * Fixed choices for the entry's name and description, offered alongside real fields as row
     * sources. Being static, the same instances appear in every sheet, which lets
     * getSelectedRowFieldId recognise them with equals and map them to the ROW_FIELD_ENTRY_NAME
     * and ROW_FIELD_ENTRY_DESCRIPTION ids.
     */
    public static SimpleTitledObject entryNameItem = new SimpleTitledObject(CommonStrings.getString("entry_name"));
    public static SimpleTitledObject entryDescItem = new SimpleTitledObject(CommonStrings.getString("entry_description"));

    @Override
    public String getMainOptionsTabTitle() {
        return "layers.type.list";
    }

    @Override
    public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
        ListWidgetEditModel listWidgetEditModel = (ListWidgetEditModel) editModel;

        // The map is keyed by the same ids that getSelectedRowFieldId stores, since it returns
        // each field's UUID, so getSelectedRowField can resolve a stored id back to its
        // FieldTemplate.
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
        SimplePropertySheet propertySheet = new SimplePropertySheet();
        propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setMinimumTitleWidth(150);
        createPropertySheetItems(listWidgetEditModel, fields, propertySheet);

        ScrollPane scrollPane = new ScrollPane(propertySheet);
        scrollPane.getStyleClass().add("report-options-scroll-pane");
        scrollPane.setFitToWidth(true);
        // A zero preferred height stops the scroll pane from asking for its content's full height,
        // so the four anchors decide its size and the sheet scrolls inside it instead of growing
        // the dialog.
        scrollPane.setPrefHeight(0);
        AnchorPane.setTopAnchor(scrollPane, 0d);
        AnchorPane.setBottomAnchor(scrollPane, 0d);
        AnchorPane.setLeftAnchor(scrollPane, 0d);
        AnchorPane.setRightAnchor(scrollPane, 0d);

        return new AnchorPane(scrollPane);
    }

    /**
     * Clears and refills the sheet, and runs once when the node is built and again from the type
     * and item-action callbacks. Each run builds a new choice list and new editors from the
     * model's current values, so nothing from the previous layout is reused.
     */
    private void createPropertySheetItems(ListWidgetEditModel listWidgetEditModel, Map<String, FieldTemplate> fields, SimplePropertySheet propertySheet) {
        propertySheet.getItems().clear();

        propertySheet.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.list.type", ListWidgetBuilder.ListWidgetType.class, listWidgetEditModel.getType(), (t) -> {
            listWidgetEditModel.setType(t);
            // The model is updated before the rebuild so the new pass reads the newly chosen type
            // when deciding which rows to add.
            createPropertySheetItems(listWidgetEditModel, fields, propertySheet);
        }, FXCollections.observableArrayList(ListWidgetBuilder.ListWidgetType.values()), new TitledObjectStringConverter<>()));

        // sorted() uses FieldTemplate's natural ordering. The three fixed choices are then
        // inserted at the front, so fields B and A give the list: none, entry name, entry
        // description, A, B.
        ObservableList<ITitledObject> fieldChoiceItems = FXCollections.observableArrayList(fields.values().stream().sorted().collect(Collectors.toList()));
        fieldChoiceItems.addAll(0, Arrays.asList(SingleChoiceFieldPropertyItem.noneItem, entryNameItem, entryDescItem));

        // COMPACT gets start-row and end-row pickers, GALLERY gets a single title picker, and any
        // other type gets neither. The model's row values are left as they are when their pickers
        // are hidden, so they are still saved.
        if (listWidgetEditModel.type.get() == ListWidgetBuilder.ListWidgetType.COMPACT) {
            SingleChoiceFieldPropertyItem<ITitledObject> startRowProperty = new SingleChoiceFieldPropertyItem<>("widget.list.start_row", ITitledObject.class, getSelectedRowField(fields, listWidgetEditModel.getStartRowField()),
                    (t) -> listWidgetEditModel.setStartRowField(getSelectedRowFieldId(t)),
                    fieldChoiceItems, new TitledObjectStringConverter<>());
            propertySheet.getItems().add(startRowProperty);

            SingleChoiceFieldPropertyItem<ITitledObject> endRowProperty = new SingleChoiceFieldPropertyItem<>("widget.list.end_row", ITitledObject.class, getSelectedRowField(fields, listWidgetEditModel.getEndRowField()),
                    (t) -> listWidgetEditModel.setEndRowField(getSelectedRowFieldId(t)),
                    fieldChoiceItems, new TitledObjectStringConverter<>());
            propertySheet.getItems().add(endRowProperty);
        } else if (listWidgetEditModel.type.get() == ListWidgetBuilder.ListWidgetType.GALLERY) {
            // The gallery title reads and writes startRowField, so a value picked as the compact
            // start row shows up as the gallery title after switching type, and the reverse.
            SingleChoiceFieldPropertyItem<ITitledObject> titleProperty = new SingleChoiceFieldPropertyItem<>("widget.list.gallery_title", ITitledObject.class, getSelectedRowField(fields, listWidgetEditModel.getStartRowField()),
                    (t) -> listWidgetEditModel.setStartRowField(getSelectedRowFieldId(t)),
                    fieldChoiceItems, new TitledObjectStringConverter<>());
            propertySheet.getItems().add(titleProperty);
        }

        propertySheet.getItems().add(new SortPropertyItem("widget.property.sort", fields, listWidgetEditModel.sortOptions,
                (s) -> listWidgetEditModel.sortOptions = s));

        // The bean property is bound by the name "limit", which resolves to getLimit and setLimit
        // on the model. The limit is kept as text so the editor can be left empty; save turns it
        // into a number.
        propertySheet.getItems().add(BeanUtils.createBeanProperty(listWidgetEditModel, "limit", CommonStrings.getString("widget.property.limit")));

        // The height choices are 100 to 1000 in steps of 100, since range(1, 11) yields 1 to 10
        // and each is multiplied by 100.
        propertySheet.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.list.height", int.class, listWidgetEditModel.height, (i) -> listWidgetEditModel.height = i,
                FXCollections.observableArrayList(IntStream.range(1, 11).map((n) -> n * 100).boxed().collect(Collectors.toList())), TextUtils.creteStringConverter(String::valueOf)));

        // Changing the action rebuilds the sheet so the script editor below appears only when
        // SCRIPT is chosen.
        propertySheet.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.list.item.action", ListWidgetBuilder.ListWidgetItemActionType.class, listWidgetEditModel.itemAction.type, (t) -> {
            listWidgetEditModel.itemAction.type = t;
            createPropertySheetItems(listWidgetEditModel, fields, propertySheet);
        }, FXCollections.observableArrayList(Arrays.asList(ListWidgetBuilder.ListWidgetItemActionType.values())), new TitledObjectStringConverter<>()));

        if (listWidgetEditModel.itemAction.type == ListWidgetBuilder.ListWidgetItemActionType.SCRIPT) {
            propertySheet.getItems().add(new CodeFieldPropertyItem("widget.list.item.action.script", listWidgetEditModel.itemAction.script,
                    s -> listWidgetEditModel.itemAction.script = s));
        }
    }

    /**
     * Resolves a stored id to the choice shown in a picker. It checks field ids first, then the
     * entry name and description ids, and returns the none choice for anything else, such as an id
     * whose field is not in the library's fields map.
     */
    private ITitledObject getSelectedRowField(Map<String, FieldTemplate> fields, String id) {
        if (fields.containsKey(id)) {
            return fields.get(id);
        } else if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_NAME.equals(id)) {
            return entryNameItem;
        } else if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION.equals(id)) {
            return entryDescItem;
        }
        return SingleChoiceFieldPropertyItem.noneItem;
    }

    /**
     * Inverse of getSelectedRowField. Fields map to their UUID, the two entry choices to their
     * constants, and the none choice or any other object to ROW_FIELD_NONE.
     */
    private String getSelectedRowFieldId(ITitledObject object) {
        if (object instanceof FieldTemplate) {
            return ((FieldTemplate) object).getUuid();
        } else if (object.equals(entryNameItem)) {
            return ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_NAME;
        } else if (object.equals(entryDescItem)) {
            return ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION;
        }
        return ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_NONE;
    }

    @Override
    public void customizeViewProperties(SimplePropertySheet viewProperties, WidgetEditModel widgetEditModel) {
        // Each bean property is bound by name, so these strings must match getter and setter pairs
        // on the model, such as getPrimaryFont and setPrimaryFont in ListWidgetEditModel.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "primaryFont", CommonStrings.getString("widget.property.primaryFont")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "primaryColor", CommonStrings.getString("widget.property.primaryColor")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "secondaryFont", CommonStrings.getString("widget.property.secondaryFont")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "secondaryColor", CommonStrings.getString("widget.property.secondaryColor")));
    }

    @Override
    public WidgetEditModel createWidgetEditModel(Widget widget) {
        return new ListWidgetEditModel(widget);
    }

    @Override
    public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
        ListWidgetEditModel listWidgetEditModel = (ListWidgetEditModel) widgetEditModel;

        // The options are loaded from the widget and only the fields edited here are overwritten,
        // so any other stored values pass through unchanged into the JSON.
        ListWidgetBuilder.ListWidgetOptions options = ListWidgetBuilder.ListWidgetOptions.get(widget);
        options.type = listWidgetEditModel.getType();
        options.startRowField = listWidgetEditModel.startRowField;
        options.endRowField = listWidgetEditModel.endRowField;
        options.height = listWidgetEditModel.height;
        options.itemAction = listWidgetEditModel.itemAction.json();

        // Font and colour are stored together in one FontOptions, and a null font stores null. The
        // constructor sets a default font when none was stored. So opening and saving a widget
        // with no stored primary font writes FontOptions.fromFont with the default font and a null
        // colour.
        options.primaryFont = listWidgetEditModel.primaryFont != null ? FontOptions.fromFont(listWidgetEditModel.primaryFont, listWidgetEditModel.primaryColor) : null;
        options.secondaryFont = listWidgetEditModel.secondaryFont != null ? FontOptions.fromFont(listWidgetEditModel.secondaryFont, listWidgetEditModel.secondaryColor) : null;
        // An empty limit stores 0 and unparsable text such as "abc" also gives 0 through
        // NumberUtils' default, while "25" stores 25. The constructor shows any value of 0 or less
        // as empty text.
        options.limit = StringUtils.isEmpty(listWidgetEditModel.limit) ? 0 : NumberUtils.toInt(listWidgetEditModel.limit, 0);

        options.saveSortOptions(listWidgetEditModel.sortOptions);

        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    /**
     * Editable copy of a list widget's options for the life of the dialog. The sheet's callbacks
     * write into its fields and save reads them directly. The getters and setters serve the
     * editors that BeanUtils binds by property name.
     */
    public static class ListWidgetEditModel extends WidgetEditModel {
        public SimpleObjectProperty<ListWidgetBuilder.ListWidgetType> type;
        public String startRowField;
        public String endRowField;
        public int height;
        public String limit;
        /**
         * The item action is changed in place: the sheet sets its type and script, and save turns
         * it back into its stored form with json().
         */
        private final ListWidgetBuilder.ListWidgetItemAction itemAction;
        private SortOptions sortOptions;
        public Font primaryFont;
        public Font secondaryFont;
        public Color primaryColor;
        public Color secondaryColor;

        public ListWidgetEditModel(Widget widget) {
            super(widget);

            ListWidgetBuilder.ListWidgetOptions options = ListWidgetBuilder.ListWidgetOptions.get(widget);
            this.type = new SimpleObjectProperty<>(options.type);
            this.startRowField = options.startRowField;
            this.endRowField = options.endRowField;
            this.height = options.height;
            // A stored limit of 0 or less becomes empty text, for example 0 gives "" and 50 gives
            // "50".
            this.limit = options.limit <= 0 ? "":String.valueOf(options.limit);
            this.itemAction = ListWidgetBuilder.ListWidgetItemAction.get(options.itemAction);
            this.sortOptions = options.getSortOptions();

            // A missing stored font falls back to the default font so the font editors always have
            // a value, while the matching colour stays null.
            this.primaryFont = options.primaryFont != null ? options.primaryFont.toFont() : Font.getDefault();
            this.secondaryFont = options.secondaryFont != null ? options.secondaryFont.toFont() : Font.getDefault();
            this.primaryColor = options.primaryFont != null ? options.primaryFont.getFxColor() : null;
            this.secondaryColor = options.secondaryFont != null ? options.secondaryFont.getFxColor() : null;
        }

        public ListWidgetBuilder.ListWidgetType getType() {
            return type.get();
        }

        public void setType(ListWidgetBuilder.ListWidgetType type) {
            this.type.set(type);
        }

        public String getStartRowField() {
            return startRowField;
        }

        public void setStartRowField(String startRowField) {
            this.startRowField = startRowField;
        }

        public String getEndRowField() {
            return endRowField;
        }

        public void setEndRowField(String endRowField) {
            this.endRowField = endRowField;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getLimit() {
            return limit;
        }

        public void setLimit(String limit) {
            this.limit = limit;
        }

        public Font getPrimaryFont() {
            return primaryFont;
        }

        public void setPrimaryFont(Font primaryFont) {
            this.primaryFont = primaryFont;
        }

        public Font getSecondaryFont() {
            return secondaryFont;
        }

        public void setSecondaryFont(Font secondaryFont) {
            this.secondaryFont = secondaryFont;
        }

        public Color getPrimaryColor() {
            return primaryColor;
        }

        public void setPrimaryColor(Color primaryColor) {
            this.primaryColor = primaryColor;
        }

        public Color getSecondaryColor() {
            return secondaryColor;
        }

        public void setSecondaryColor(Color secondaryColor) {
            this.secondaryColor = secondaryColor;
        }
    }

}
