/*
 * Builds list widgets over one library's entries. createData loads the library's normal-status
 * entries, computes script fields when any field uses a script controller, then filters, sorts and
 * caps them. createView and update show that list in a ListView for the compact and standard types
 * or in a GridView for the gallery type. Settings are read fresh from the widget's options JSON on
 * every call. Item clicks run a ListWidgetItemAction parsed from the itemAction option. The sort
 * option holds a compact JSON string that SortOptionsItem and SortOptionsArray read and write.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.CompactEntriesGridCell;
import com.ixvara.mementofx.ui.CompactEntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.widgets.options.ListWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.GridView;

public class ListWidgetBuilder implements IWidgetBuilder {

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);

        // This field map is built once and serves script detection, filtering and the sort
        // comparator, so all three see the same templates.
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                fields.values(), EntryModel3.STATUS_NORMAL, library.getUuid());

        //Calculate script fields
        if ( fields.values().stream().anyMatch( f -> f.getController() instanceof ScriptFieldControllerBase) ) {
            // Script values are filled in before filtering and sorting so that either can rely on
            // them; libraries without a script field skip this pass.
            new ScriptHelper().calc(entries);
        }

        entries = filterEntries(fields, widget, entries);

        // The guard is needed because the comparator is built from entries.get(0), so an empty
        // list is returned unsorted. A null comparator keeps the filtered order.
        if ( entries.size() > 0 ) {
            Comparator<Entry> comparator = options.getSortOptions().createComparator(entries.get(0), fields);
            if (comparator != null) entries.sort(comparator);
        }

        // A limit of zero or below means no cap. With limit 5 and 12 entries, the first 5 in
        // sorted order are kept.
        if ( options.limit > 0 ) {
            entries = entries.stream().limit(options.limit).collect(Collectors.toList());
        }
        return entries;
    }

    @Override
    public Node createView(Pane pane, Widget widget, Object dataObject) {
        // GALLERY gets a GridView, and every other type gets a ListView. dataObject must be the
        // List<Entry> from createData, since it is cast without a check.
        ListWidgetOptions options = ListWidgetOptions.get(widget);
        if ( options.type == ListWidgetType.GALLERY ){
            GridView<Entry> gridView = new GridView<>();
            gridView.setStyle("-fx-background-insets: 0;");
            gridView.setItems(FXCollections.observableList((List<Entry>)dataObject));

            optionGridView(widget, options, gridView);
            return gridView;
        }
        else {
            ListView<Entry> listView = new ListView<>();
            listView.setStyle("-fx-background-insets: 0;");
            listView.setItems(FXCollections.observableList((List<Entry>)dataObject));

            optionListView(widget, options, listView);
            return listView;
        }
    }

    @Override
    public boolean update(Widget widget, Node nodeObject, Object dataObject) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);

        // A control is reused only when it matches the current type. If the type has moved between
        // list and gallery, or the data is not a list, false is returned and the node is left as
        // it was.
        if ( nodeObject instanceof ListView
                && dataObject instanceof List
                && (options.type == ListWidgetType.STANDARD || options.type == ListWidgetType.COMPACT))
        {
            List<Entry> entries = (List<Entry>) dataObject;
            // Options are applied again after the items are replaced, so changes to height, cell
            // factory or item action take effect on the existing control, and the thumbnail and
            // color columns follow the new first item.
            ((ListView<Entry>) nodeObject).getItems().setAll(entries);
            optionListView(widget, options, (ListView<Entry>) nodeObject);
            return true;
        } else if ( nodeObject instanceof GridView
                && dataObject instanceof List
                && options.type == ListWidgetType.GALLERY)
        {
            List<Entry> entries = (List<Entry>) dataObject;
            optionGridView(widget, options, (GridView<Entry>) nodeObject);
            ((GridView<Entry>) nodeObject).getItems().setAll(entries);
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportUpdate() {
        return true;
    }

    private void optionListView(Widget widget, ListWidgetOptions options, ListView<Entry> listView) {
        // The action is parsed once and captured by the click handler, so a changed itemAction
        // takes effect only when the options are applied again.
        ListWidgetItemAction action = ListWidgetItemAction.get(options.itemAction);
        // Preferred and maximum height are both set to the option value, 200 by default, so the
        // list cannot grow past it.
        listView.setPrefHeight(options.height);
        listView.setMaxHeight(options.height);
        listView.setOnMouseClicked((event -> {
            // Only a double click with a selected row runs the action. The library is looked up at
            // click time from the widget's library UUID.
            if ( event.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                action.perform(Database.DB.libraries().get(widget.getLibraryUUID()), listView.getSelectionModel().getSelectedItem() );
            }
        }));

        if ( options.type == ListWidgetType.COMPACT) {
            listView.setCellFactory((entryListView) -> new CompactEntriesListCell(options));
        } else if ( options.type == ListWidgetType.STANDARD) {
            // Thumbnail and color columns are switched on for every row based only on the first
            // item, and an empty list hides both.
            EntriesListCellView.VisibleOptions opt = new EntriesListCellView.VisibleOptions()
                    .setThumb(listView.getItems().size() > 0 ? listView.getItems().get(0).isHaveThumb() : false)
                    .setColor(listView.getItems().size() > 0 ? listView.getItems().get(0).isHaveColor() : false);
            listView.setCellFactory((entryListView) -> new EntriesListCell(opt, null, (e) -> false, null));
        }
    }

    private void optionGridView(Widget widget, ListWidgetOptions options, GridView<Entry> gridView) {
        ListWidgetItemAction action = ListWidgetItemAction.get(options.itemAction);
        // Cells are 75 wide. The height adds 5 plus one and a half lines of the primary font, or
        // of size 14 when none is set: 75 + 5 + 14 * 1.5 = 101, or 98 with size 12.
        final int cellSize = 75;
        gridView.setPrefHeight(options.height);
        gridView.setMaxHeight(options.height);
        gridView.setCellHeight(cellSize + 5 + (options.primaryFont != null ? (options.primaryFont.size) : 14) * 1.5);
        gridView.setCellWidth(cellSize);
        // Each gallery cell gets the action as its callback, and the action runs on the entry the
        // cell passes in rather than on a selection.
        gridView.setCellFactory((gv) -> new CompactEntriesGridCell(cellSize, options, (e) ->
                action.perform(Database.DB.libraries().get(widget.getLibraryUUID()), e)));
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ListWidgetOptionsBuilder();
    }


    ///OPTIONS and CUSTOM VARIANTS
    public static class ListWidgetOptions implements Serializable {
        public static String ROW_FIELD_NONE = "none";
        public static String ROW_FIELD_ENTRY_NAME = "name";
        public static String ROW_FIELD_ENTRY_DESCRIPTION = "description";

        public ListWidgetType type = ListWidgetType.COMPACT;
        public String startRowField = ROW_FIELD_ENTRY_NAME;
        public String endRowField;
        public String fastEditField;
        public String itemAction;
        public String itemLongAction;
        public int height = 200;
        public String sort;
        public int columns = 3;
        public int limit = 0;
        public FontOptions primaryFont;
        public FontOptions secondaryFont;

        /**
         * An empty options string gives all defaults: compact type, height 200, 3 columns, no
         * limit, and the entry name as the start row field. With JSON present, Gson builds the
         * object through the no-arg constructor, so fields the JSON lacks keep these defaults.
         */
        public static ListWidgetOptions get(Widget widget){
            return (StringUtils.isEmpty(widget.getOptions()) ?
                    new ListWidgetOptions() : new Gson().fromJson(widget.getOptions(), ListWidgetOptions.class));
        }

        /**
         * With no stored sort, entries sort by date ascending. Otherwise each stored item becomes
         * one (template UUID, direction) pair, kept in stored order.
         */
        public SortOptions getSortOptions(){
            List<SortOptionsItem> sortItems = StringUtils.isEmpty(sort) ?
                    Collections.singletonList( new SortOptionsItem("sort_by_date", SortOptions.SORT_ASC)) :
                    new GsonBuilder().create().fromJson(sort, SortOptionsArray.class).getOptions();
            SortOptions options = new SortOptions();
            sortItems.forEach( i -> {
                options.getSort().add(new Pair<>(i.templateUUID, i.sortDirection));
            });
            return options;
        }

        public void saveSortOptions(SortOptions options){
            // An empty sort list is replaced by date ascending, so a saved sort is never empty and
            // matches what getSortOptions gives for no sort. The pair is also added to the
            // caller's options object.
            if (options.getSort().isEmpty()) options.getSort().add(new Pair<>("sort_by_date", SortOptions.SORT_ASC));
            // The result is stored as {"options":[{"t":..., "d":...}]}, using the short names from
            // the SerializedName annotations.
            sort = new GsonBuilder().create().toJson(new SortOptionsArray(
                    options.getSort().stream().map( i -> new SortOptionsItem(i.getKey(), i.getValue())).collect(Collectors.toList())));
        }
    }

    /**
     * Holds one stored sort key with its direction. The key is a field template UUID or one of the
     * special keys "sort_by_date" or "sort_manually".
     */
    public static class SortOptionsItem {
        @SerializedName("t")
        public String templateUUID;

        @SerializedName("d")
        public int sortDirection;

        public SortOptionsItem(String templateUUID, int sortDirection) {
            this.templateUUID = templateUUID;
            this.sortDirection = sortDirection;
        }

        public boolean isCustomSortType(){
            return "sort_by_date".equals(templateUUID) || "sort_manually".equals(templateUUID);
        }
    }

    public static class SortOptionsArray {
        @SerializedName("options")
        private List<ListWidgetBuilder.SortOptionsItem> _options;
        public SortOptionsArray() {}

        public SortOptionsArray(List<SortOptionsItem> options) {
            this._options = options;
        }

        public List<ListWidgetBuilder.SortOptionsItem> getOptions() {
            return _options;
        }
    }

    public enum ListWidgetType implements ITitledObject {
        COMPACT("widget_list_compact"),
        STANDARD("widget_list_standard"),
        GALLERY("widget_list_gallery");

        private final String titleId;

        ListWidgetType(String titleId) {
            this.titleId = titleId;
        }

        @Override
        public String getTitle() {
            return CommonStrings.getString(titleId);
        }
    }

    public static class ListWidgetItemAction {
        /**
         * perform reads this field only for the SCRIPT type, and a null script makes that action
         * do nothing.
         */
        public ListWidgetItemActionType type;
        public Trigger script;

        public ListWidgetItemAction(ListWidgetItemActionType type) {
            this.type = type;
        }

        public String json() {
            return new Gson().toJson(this);
        }

        public static ListWidgetItemAction get(String json){
            return (StringUtils.isEmpty(json) ? new ListWidgetItemAction(ListWidgetItemActionType.VIEW_ENTRY) :
                    new Gson().fromJson(json, ListWidgetItemAction.class));
        }

        /**
         * NONE matches no branch, so it does nothing. Edit opens only when the access check for
         * this single entry allows editing; otherwise the click is ignored.
         */
        public void perform(LocalLibrary library, Entry e){
            if ( type == ListWidgetItemActionType.EDIT_ENTRY ){
                if ( new LibraryAccessManager(library, FXCollections.observableArrayList(e)).canEdit().get() )
                    MementoApp.app.openEditEntry(library, e);
            } else if ( type == ListWidgetItemActionType.VIEW_ENTRY ){
                MementoApp.app.openViewEntry(library, e);
            } else if ( type == ListWidgetItemActionType.SCRIPT && script != null){
                TriggerScriptScope scriptScope = new ActionScriptScope(library).setSelectedEntries(Collections.singleton(e)).setEntry(e);
                TriggersManager.INSTANCE.createScriptActionTask(scriptScope, script).ifPresent((t)-> {
                    t.setOnSucceeded((event) -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(e, false)).now());
                    // run() executes the task on the calling thread. The success handler is
                    // attached first, so a finished script posts a ChangeEntryEvent for the entry.
                    // When no task is created, nothing happens.
                    t.run();
                });
            }
        }
    }

    public enum ListWidgetItemActionType implements ITitledObject {
        NONE("none"),
        VIEW_ENTRY("widget.list.action.view"),
        EDIT_ENTRY("widget.list.action.edit"),
        SCRIPT("widget.list.action.script");

        private final String titleId;

        ListWidgetItemActionType(String titleId) {
            this.titleId = titleId;
        }

        @Override
        public String getTitle() {
            return CommonStrings.getString(titleId);
        }
    }

}
