/*
 * Shows a library's entries as a JavaFX tree, grouped by the library's group fields. onLoadEntries
 * sets the aggregation builder and the cell factory, then rebuilds the tree. Each entry's group
 * values become a path, paths with fork markers expand into several paths, and a group row is
 * found or created for each path, so one entry can sit under several groups. pathThree, entryTree,
 * groupValueFields and groupFieldTemplates are filled during that rebuild and then drive sorting,
 * aggregation, removal, selection and the saved expansion state. onLoadEntries must run before any
 * entry is removed, because removal recomputes aggregations with its builder.
 */
package com.ixvara.mementofx.controllers.library;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntriesTreeCell;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.apache.commons.lang3.StringUtils;

public class EntriesGroupView implements IEntriesView {
    /**
     * Marker inside one path step that splits it into alternative branches, so a step "a&fork&b"
     * becomes two paths in unboxPath.
     */
    public static final String PATH_FORK_KEY = "&fork&";
    /**
     * Marker inside an extracted group value that splits it into consecutive levels, so one field
     * can add several steps to an entry's path.
     */
    public static final String LEVEL_BREAK_KEY = "&break&";
    private TreeView treeView;
    private ObservableList<Entry> entries;
    private GroupOptions groupOptions;
    /**
     * Group rows by path key: getParents stores full paths joined with "_*_", while createPath
     * stores intermediate prefixes joined with "_". These keys are also what onSaveState records
     * for expanded groups.
     */
    private Map<String, TreeItem> pathThree = new HashMap<>();
    /**
     * Every tree row that shows an entry, keyed by entry UUID; an entry has several rows when its
     * path forks.
     */
    private Multimap<String, TreeItem> entryTree = ArrayListMultimap.create();
    /**
     * Mirrors the entries among the selected tree rows, without duplicates; group rows are left
     * out.
     */
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
    private LibraryAccessManager accessManager;
    private AggrBuilder aggrBuilder;
    private LocalLibrary library;
    /**
     * True when any grouped field uses a TreeFieldController. While it is set, getEntryPath
     * records no per-level templates, so sortGroupItems falls back to ordering by toString.
     */
    private boolean hasTree;

    public EntriesGroupView() {
        treeView = new TreeView();
        // The root's value is a plain string, not a GroupValueItem, which is why calcAggr skips
        // the root.
        TreeItem root = new TreeItem("Entries");
        root.setExpanded(true);
        treeView.setStyle("-fx-background-insets: 0;");
        treeView.setVisible(false);
        treeView.setShowRoot(false);
        treeView.setRoot(root);
        optionSelectionModel();
    }

    private void optionSelectionModel() {
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<TreeItem>) (observable, oldValue, newValue) -> {
                    // Group rows hold a GroupValueItem, so selecting a group row clears the single
                    // selected entry.
                    if (newValue != null && newValue.getValue() instanceof Entry)
                        selectedEntry.set((Entry) newValue.getValue());
                    else selectedEntry.set(null);
                }
        );
        treeView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                // Removals are applied before additions, so a row that is both removed and added
                // in one change ends up selected.
                c.getRemoved().stream().filter(o -> o != null && ((TreeItem) o).getValue() instanceof Entry).forEach(o -> {
                    Entry e = (Entry) ((TreeItem) o).getValue();
                    selectedEntries.remove(e);
                });
                // Reads the added sublist only when the change range lies within the current list
                // size.
                if (c.getFrom() >= 0 && c.getTo() <= c.getList().size()) {
                    c.getAddedSubList().stream().filter(o -> o != null && ((TreeItem) o).getValue() instanceof Entry).forEach(o -> {
                        Entry e = (Entry) ((TreeItem) o).getValue();
                        // One entry can be selected through several forked rows, so it is added
                        // only once.
                        if (!selectedEntries.contains(e))
                            selectedEntries.add(e);
                    });
                }
            }
        });
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.entries = entries;
        this.groupOptions = library.getGroupOptions();
        // Entries removed from the list are taken out of the tree; added entries are placed only
        // by the next rebuild.
        this.entries.addListener((ListChangeListener<Entry>) c -> {
            while (c.next())
                c.getRemoved().forEach(this::removeFromTree);
        });
        this.accessManager = accessManager;
        treeView.setOnMouseClicked(event -> {
            // Double-click opens the editor only when an entry row, not a group row, is selected
            // and the user can edit.
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get())
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
        });
        return treeView;
    }

    /**
     * Detaches every row of the entry and drops a group that becomes empty. It then recomputes
     * aggregations on each remaining ancestor up to the root, using the aggrBuilder set in
     * onLoadEntries.
     */
    private void removeFromTree(Entry e) {
        entryTree.get(e.getUUID()).forEach(treeItem -> {
            TreeItem parent = treeItem.getParent();
            parent.getChildren().remove(treeItem);
            // Only the direct parent is pruned; a grandparent emptied by this stays in the tree.
            if (parent.getChildren().size() == 0 && parent != treeView.getRoot()) {
                TreeItem parentParent = parent.getParent();
                parentParent.getChildren().remove(parent);
                parent = parentParent;
            }
            // Walks upward so every enclosing group's totals no longer include the removed entry.
            while (parent != treeView.getRoot()) {
                calcAggr(aggrBuilder, parent);
                parent = parent.getParent();
            }
        });
        // Runs after the loop because Multimap.get returns a live view of the collection being
        // iterated above.
        entryTree.removeAll(e.getUUID());
    }

    /**
     * Resets every cache tied to the previous grouping, because getEntryPath, getParents and the
     * comparator only add to these maps and would otherwise reuse old rows, fields and extractors.
     */
    private void buildThree(Map<String, FieldTemplate> fields) {
        treeView.getRoot().getChildren().clear();
        pathThree.clear();
        entryTree.clear();
        selectedEntries.clear();
        groupValueFields.clear();
        groupFieldTemplates.clear();
        groupValueExtractors.invalidateAll();
        selectedEntry.set(null);
        hasTree = fields.values().stream().anyMatch(f -> f.getController() instanceof TreeFieldController &&
                groupOptions.isExists(f));
        // Each entry gets a new row under each parent returned for its unboxed paths. For example,
        // a one-step path whose value is x, the fork marker, then y yields one row under group x
        // and one under group y.
        for (Entry e : entries)
            for (TreeItem parent : getParents(treeView.getRoot(), getEntryPath(e))) {
                TreeItem<Entry> treeItem = new TreeItem<>(e);
                parent.getChildren().add(treeItem);
                entryTree.put(e.getUUID(), treeItem);
            }
        // Sorting and aggregation run only after all entries are placed, since both read the
        // finished tree and the maps filled while placing.
        sortGroupItems(treeView.getRoot(), 0);
        calcAggr();
    }

    /**
     * Orders one level's children, then recurses into children that have children while the group
     * field list has a deeper level. Levels beyond that count, such as those from level-break
     * splits, keep insertion order.
     */
    private void sortGroupItems(TreeItem root, int level) {
        FieldTemplate groupFieldTemplate = groupFieldTemplates.get(level);
        SortOptions sortOptions = library.getSortOptions();
        // Direction comes from the library's sort options for this level's field, and is ascending
        // when unset or when no template was recorded for the level.
        Integer sortOrder = groupFieldTemplate != null ? sortOptions.getSortOrder(groupFieldTemplate) : null;
        if (sortOrder == null) sortOrder = SortOptions.SORT_ASC;

        // A sorted controller compares the underlying field values; otherwise rows are ordered by
        // their toString text.
        Comparator groupComparator = groupFieldTemplate != null && groupFieldTemplate.getController().isSorted() ?
                new GroupComparator(level, sortOrder) :
                Comparator.comparing(Object::toString);

        root.getChildren().sort(groupComparator);
        root.getChildren().forEach(o -> {
            int nextLevel = level + 1;
            if (((TreeItem) o).getChildren().size() > 0 && groupOptions.getFields().size() > nextLevel)
                sortGroupItems(((TreeItem) o), nextLevel);
        });
    }

    private void calcAggr() {
        calcAggr(aggrBuilder, treeView.getRoot());
    }

    /**
     * Stores on each non-root group row the aggregation of every entry beneath it at any depth,
     * then descends into each child row that has children.
     */
    private void calcAggr(AggrBuilder aggrBuilder, TreeItem root){
        if (root != treeView.getRoot()) {
            List<Entry> groupEntries = listEntriesByGroup(root);
            ((GroupValueItem) root.getValue()).aggregation = aggrBuilder.calc(groupEntries);
        }
        root.getChildren().forEach(o -> {
            if (((TreeItem) o).getChildren().size() > 0)
                calcAggr(aggrBuilder, ((TreeItem) o));
        });
    }

    /**
     * Collects entries depth-first in row order, counting an entry once for each row it has under
     * this group.
     */
    private List<Entry> listEntriesByGroup(TreeItem group) {
        List<Entry> result = new ArrayList<>();
        group.getChildren().forEach(o -> {
            Object value = ((TreeItem) o).getValue();
            if (value instanceof Entry)
                result.add((Entry) value);
            else result.addAll(listEntriesByGroup((TreeItem) o));
        });
        return result;
    }

    /**
     * Orders sibling group rows by the field that first produced each group name at this level, as
     * recorded in groupValueFields.
     */
    private class GroupComparator implements Comparator<TreeItem> {
        private int level;
        private int sortOrder;

        public GroupComparator(int level, int sortOrder) {
            this.level = level;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(TreeItem o1, TreeItem o2) {
            // The key uses the row value's toString, which for a GroupValueItem is its text,
            // matching the keys written in getEntryPath.
            EntryField field1 = groupValueFields.get(level + "_*_" + o1.getValue() );
            EntryField field2 = groupValueFields.get(level + "_*_" + o2.getValue() );
            // The same field on both sides, including both missing, is a tie, and a group with no
            // recorded field sorts first. The result is negated for descending order.
            int c = field1 == field2 ? 0 :
                    field1 == null ? -1 :
                            field2 == null ? 1 :
                                    field1.getTemplate().getController().compare( field1, field2 );
            // sort order 2 means descending
            return sortOrder == SortOptions.SORT_DESC ? -c : c;
        }
    }

    /**
     * Returns one group row per unboxed path, reusing rows already stored in pathThree under the
     * "_*_" key and creating the rest through createPath.
     */
    private List<TreeItem> getParents(TreeItem root, List<String> path) {
        List<List<String>> unboxedPaths = unboxPath(path, 0);
        List<TreeItem> parents = new ArrayList<>();
        for (List<String> unboxedPath : unboxedPaths) {
            String key = StringUtils.join(unboxedPath, "_*_");
            TreeItem parent = pathThree.get(key);
            if (parent == null) {
                parent = createPath(root, unboxedPath);
                pathThree.put(key, parent);
            }
            parents.add(parent);
        }
        return parents;
    }

    /**
     * Разбираем список в иерархии, на всю возможную глубину и ширину
     */
    private List<List<String>> unboxPath(List<String> path, int level) {
        // Example: ["a&fork&b","c&fork&d"] at level 0 splits step 0 into a and b, and each level-1
        // recursion splits step 1, giving [a,c], [a,d], [b,c] and [b,d]. A path with no fork comes
        // back unchanged as a single path.
        List<List<String>> result = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            String step = path.get(i);
            if (step.contains(PATH_FORK_KEY)) {
                for (String stepPart : step.split(PATH_FORK_KEY)) {
                    List<String> modifiedPath = new ArrayList<>(path);
                    modifiedPath.set(i, stepPart);
                    result.addAll(unboxPath(modifiedPath, level + 1));
                }
                // The top level stops after its first forked step, since the recursion has already
                // handled every later step.
                if (level == 0) {
                    return result;
                }
            }
        }
        return result.isEmpty() ? Collections.singletonList(path) : result;
    }

    /**
     * Joins with "_", the key style createPath uses for intermediate prefixes.
     */
    private String getPathKey(List<String> path) {
        return path.stream().collect(Collectors.joining("_"));
    }

    /**
     * Walks the path from the given root, reusing the group row for each prefix found under either
     * key style and creating any missing ones. Example: ["A","B"] creates A, stored under "A",
     * then B, which is not stored here; getParents then stores it under "A_*_B". An empty path
     * returns the root itself, so entries with no group values sit directly under the root.
     */
    private TreeItem createPath(TreeItem root, List<String> path) {
        TreeItem groupItem = null;
        List<String> curPath = new ArrayList<>(path.size());
        for (String p : path) {
            curPath.add(p);
            String curPathKey = getPathKey(curPath);
            groupItem = pathThree.get(curPathKey);
            if (groupItem == null) groupItem = pathThree.get(StringUtils.join(curPath, "_*_"));
            if (groupItem != null) {
                root = groupItem;
            } else {
                groupItem = new TreeItem(new GroupValueItem(p));
                root.getChildren().add(groupItem);
                root = groupItem;
                if (curPath.size() < path.size()) {
                    pathThree.put(curPathKey, groupItem);
                }
            }
        }
        return (groupItem != null) ? groupItem : root;
    }

    /**
     * First field seen for each "level_*_value" key; GroupComparator uses it to compare group rows
     * by real field values.
     */
    private Map<String, EntryField> groupValueFields = new HashMap<>();

    /**
     * One group-value extractor per field, built from the field controller's group builder with
     * the current group options. An empty Optional means the field's plain string value is used;
     * buildThree invalidates the cache because extractors are built from the options in force when
     * they are loaded.
     */
    private LoadingCache<EntryField, Optional<Function<EntryField, String>>> groupValueExtractors =
            CacheBuilder.newBuilder().build(new CacheLoader<EntryField, Optional<Function<EntryField, String>>>() {
        @Override
        public Optional<Function<EntryField, String>> load(EntryField field) throws Exception {
            IFieldGroupBuilder groupBuilder = field.getController().getGroupBuilder();
            Function<EntryField, String> extractor = groupBuilder != null ?
                    groupBuilder.createGroupValueExtractor(field.getTemplate(), groupOptions.getFieldsGroupOptions(field.getTemplate())) : null;
            return Optional.ofNullable(extractor);
        }
    });
    /**
     * Field template for each path level, recorded only when no tree field is grouped;
     * sortGroupItems reads it by level.
     */
    private Map<Integer, FieldTemplate> groupFieldTemplates = new HashMap<>();

    /**
     * Builds one path step per group field the entry has, skipping fields it lacks. Values are
     * trimmed, so a null or blank value becomes an empty group name.
     */
    private List<String> getEntryPath(Entry e) {
        List<String> path = new ArrayList<>();
        int level = 0;
        for (String uuid : groupOptions.getFields()) {
            EntryField field = e.getField(uuid);
            if (field == null) continue;

            Optional<Function<EntryField, String>> valueExtractor = groupValueExtractors.getUnchecked(field);
            String value = StringUtils.trimToEmpty(valueExtractor.isPresent() ? valueExtractor.get().apply(field) : field.getStringValue());
            // Example: a value of x, the break marker, then y adds steps x and y. In this branch
            // the level counter is advanced before each key is written, and no template is
            // recorded.
            if (value.contains(LEVEL_BREAK_KEY)) {
                for (String v : value.split(LEVEL_BREAK_KEY)) {
                    level++;
                    path.add(v);
                    if (!groupValueFields.containsKey(level + "_*_" + v)) {
                        groupValueFields.put(level + "_*_" + v, field);
                    }
                }
            } else {
                // Only the first field seen for a level and value is kept, so later entries with
                // the same group name do not change how that group sorts.
                if (!groupValueFields.containsKey(level + "_*_" + value)) {
                    groupValueFields.put(level + "_*_" + value, field);
                }
                if (!hasTree && !groupFieldTemplates.containsKey(level)) {
                    groupFieldTemplates.put(level, field.getTemplate());
                }

                level++;
                path.add(value);
            }
        }
        return path;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // Must exist before buildThree, whose aggregation pass reads it.
        aggrBuilder = new AggrBuilder(accessManager.visibleFields(fields.values(), true));
        // Dragging is allowed only under manual sort with edit rights, and drops are handled by
        // onMoveEntry.
        treeView.setCellFactory(param -> new EntriesTreeCell(contextMenu, entry -> favorites.contains(entry.getUUID()),
                entry -> ModelUtils.countEntryComments(entry, comments),
                new EntriesListCellView.VisibleOptions()
                        .setEditableFields(getEditableFields())
                        .setThumb(isHaveListThumb())
                        .setColor(isHaveListColor())
                        .setDraggable(library.getSortOptions().isSortManually() && accessManager.canEditAny().get())
        ).setMoveListener(this::onMoveEntry));
        buildThree(fields);
    }

    /**
     * Moves the entry to the index of the entry it was dropped on. For example, dropping A on C in
     * [A,B,C] gives to 2 and from 0, so the list becomes [B,C,A]; nothing happens if either entry
     * is missing.
     */
    private void onMoveEntry(Entry entry, String toId) {
        int toIndex = IntStream.range(0, entries.size()).filter(i -> toId.equals(entries.get(i).getUUID())).findFirst().orElse(-1);
        int fromIndex = entries.indexOf(entry);
        if (toIndex != -1 && fromIndex != -1) {
            // The rows are taken out of entryTree before the list removal, so the entries listener
            // finds no rows to detach, and are put back afterwards; the tree rows stay where they
            // were.
            Collection<TreeItem> treeItems = entryTree.removeAll(entry.getUUID());
            entries.remove(fromIndex);
            entries.add(toIndex, entry);
            entryTree.putAll(entry.getUUID(), treeItems);
            // Listeners receive the indexes from before the move.
            MementoApp.postEvent(new ChangeEntryOrderEvent(entry, fromIndex, toIndex));
        }
    }

    /**
     * Cell options are read from the first entry only; an empty list gives no editable fields, no
     * thumbnail and no color.
     */
    private List<Integer> getEditableFields() {
        return entries.size() > 0 ? entries.get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb() {
        return entries.size() > 0 && entries.get(0).isHaveThumb();
    }

    private boolean isHaveListColor() {
        return entries.size() > 0 && entries.get(0).isHaveColor();
    }

    @Override
    public void refresh() {
        // Only the selected entries are redrawn.
        for (Entry e : selectedEntries) {
            refresh(e);
        }
    }

    @Override
    public void refresh(Entry entry) {
        // Setting null first forces a value change even though the same entry object is set back,
        // so every row of the entry redraws.
        entryTree.get(entry.getUUID()).forEach(i -> {
            i.setValue(null);
            i.setValue(entry);
        });
    }

    @Override
    public void select(int index, String entryUUID) {
        // The index is unused. The entry's first row is selected, focused and scrolled to, and its
        // ancestor groups are expanded.
        entryTree.get(entryUUID).stream().findFirst().ifPresent(treeItem -> {
            treeView.getSelectionModel().select(treeItem);
            treeView.getFocusModel().focus(treeView.getSelectionModel().getSelectedIndex());
            treeView.scrollTo(treeView.getSelectionModel().getSelectedIndex());
            expandAll(treeItem);
        });
    }

    @Override
    public void clearSelection() {
        treeView.getSelectionModel().clearSelection();
    }

    /**
     * Expands every ancestor, up to and including the root.
     */
    private void expandAll(TreeItem treeItem) {
        while (treeItem.getParent() != null) {
            treeItem.getParent().setExpanded(true);
            treeItem = treeItem.getParent();
        }
    }

    @Override
    public void selectAll() {
        treeView.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return treeView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    /**
     * Value of a group row: its text, which is its display and sort key, and the aggregation lines
     * that calcAggr fills in.
     */
    public static class GroupValueItem {
        public String value;

        public GroupValueItem(String value) {
            this.value = value;
        }

        /**
         * Recomputed on rebuild and whenever an entry below this group is removed.
         */
        public List<String> aggregation = new ArrayList<>();

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public Object onSaveState() {
        // Records the keys of expanded group rows. They are path strings, so they still match
        // after a rebuild with the same group values.
        return pathThree.entrySet().stream().filter(e ->
                ((TreeItem<GroupValueItem>) e.getValue()).isExpanded()).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Override
    public void onRestoreState(Object state) {
        // Expects the set from onSaveState and only affects keys present in pathThree, so it
        // belongs after a rebuild. Groups not in the set are left as they are.
        Set<String> expandedGroups = (Set<String>)state;
        pathThree.entrySet().stream().filter(e ->
                expandedGroups.contains(e.getKey())).forEach(e -> e.getValue().setExpanded(true));
    }

    @Override
    public void setVisible(boolean visible) {
        treeView.setVisible(visible);
    }

    @Override
    public void customizeViewMainMenu(Menu viewMenu) {
        // Adds a separator and two items that expand or collapse every row below the root, groups
        // and entries alike.
        MenuItem expandAllMenuItem = new MenuItem(CommonStrings.getString("groups.expand.all"));
        expandAllMenuItem.setOnAction(this::expandAll);
        MenuItem collapseAllMenuItem = new MenuItem(CommonStrings.getString("groups.collapse.all"));
        collapseAllMenuItem.setOnAction(this::collapseAll);
        viewMenu.getItems().addAll(new SeparatorMenuItem(), expandAllMenuItem, collapseAllMenuItem);
    }

    private void collapseAll(ActionEvent actionEvent) {
        processTreeItems(treeView.getRoot().getChildren(), i -> i.setExpanded(false));
    }

    private void expandAll(ActionEvent actionEvent) {
        processTreeItems(treeView.getRoot().getChildren(), i -> i.setExpanded(true));
    }

    /**
     * Applies the consumer depth-first, each row before its children.
     */
    private void processTreeItems(List<TreeItem> items, Consumer<TreeItem> consumer) {
        for (Object child : items) {
            consumer.accept((TreeItem) child);
            if (((TreeItem) child).getChildren().size() > 0) {
                processTreeItems(((TreeItem) child).getChildren(), consumer);
            }
        }
    }

}
