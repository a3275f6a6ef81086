/*
 * Builds a ListView of one library's entries. The fluent setters only record options: context
 * menu, remove listener, drag-and-drop and an existing list. build(entries) then applies them all
 * at once: cell factory, items, a height binding, double-click opening and, if enabled,
 * auto-scroll while dragging. Menu actions and createContextMenu() read the listView field, so the
 * list must exist through build() or setList() before a menu is created or used. Each new cell
 * queries the library's field templates to decide whether thumbnails and colors are shown.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Collection;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.DragEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntriesListViewBuilder {
    private static final int AUTO_SCROLL_SPEED = 25;
    /**
     * The timeline fires one scroll step per interval. At the velocity of 0.04 set on drag exit,
     * the scroll value crosses its whole 0..1 range in 25 steps, which is 500 ms.
     */
    private static final int AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS = 20;

    private final Timeline autoScrollTimeline = new Timeline();
    /**
     * Change applied to the scroll bar value on each timeline step. It is positive when scrolling
     * down and negative when scrolling up.
     */
    private double autoScrollVelocity = 0;
    /**
     * Set by a drop. It keeps the drag-exited event that follows the drop from restarting
     * auto-scroll, and the next drag-entered clears it.
     */
    private boolean autoScrollDropped;
    private String libUUID;
    private int maxRows;
    private Callback<ListView<Entry>, ContextMenu> contextMenuBuilder;
    private ListView<Entry> listView;
    private Callback<List<Entry>, Void> removeListener;
    private boolean dragAndDropAllowed;
    private LibraryAccessManager accessManager;
    /**
     * Pixel height of one row in the preferred-height binding. It must be changed before build(),
     * because the binding captures the value at that point.
     */
    private int itemHeight = 58;

    public EntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager) {
        this.libUUID = libUUID;
        this.maxRows = maxRows;
        this.accessManager = accessManager;
    }

    /**
     * Same default menu, with no extra items.
     */
    public EntriesListViewBuilder defaultContextMenu(boolean edit, boolean delete){
        return defaultContextMenu(edit, delete, null);
    }

    public EntriesListViewBuilder dragAndDropAllowed(boolean dragAndDropAllowed){
        this.dragAndDropAllowed = dragAndDropAllowed;
        return this;
    }

    /**
     * Installs a menu builder only if at least one option is requested; otherwise any builder set
     * earlier stays. Menu actions read the selection when clicked, not when the menu is built.
     */
    public EntriesListViewBuilder defaultContextMenu(boolean edit, boolean delete, Callback<ListView<Entry>, List<MenuItem>> contextMenuItemsBuilder){
        if (edit ||delete || contextMenuItemsBuilder != null) {
            this.contextMenuBuilder = param -> {
                ContextMenu contextMenu = new ContextMenu();
                if (edit) {
                    // When there is no access manager, a constant false property is passed in
                    // place of canEdit().
                    contextMenu.getItems().add(UIUtils.createMenuItem("edit", null, event -> {
                        LocalLibrary library = Database.DB.libraries().get(libUUID);

                        ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                        // One selected entry opens the single-entry editor. Any other count,
                        // including zero, opens bulk edit with the library's field templates.
                        if (selectedItems.size() == 1) {
                            MementoApp.app.openEditEntry(library, selectedItems.get(0));
                        } else {
                            Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
                            MementoApp.app.openBulkEditEntriesStage(library, selectedItems, fields);
                        }
                    }, null, (accessManager != null) ? accessManager.canEdit(): new SimpleBooleanProperty(false)));
                }

                if (delete) {
                    contextMenu.getItems().add(UIUtils.createMenuItem("delete", null, event -> {
                        ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                        // The listener runs before removal, so it still receives the entries that
                        // are about to be removed.
                        if (removeListener != null) removeListener.call(selectedItems);
                        listView.getItems().removeAll(selectedItems);
                    }, null, null));
                }

                if (contextMenuItemsBuilder != null) {
                    // Caller-supplied items are appended after edit and delete.
                    contextMenu.getItems().addAll(contextMenuItemsBuilder.call(param));
                }
                return contextMenu;
            };
        }
        return this;
    }

    /**
     * Replaces any menu builder, including one installed by defaultContextMenu.
     */
    public EntriesListViewBuilder contextMenu(Callback<ListView<Entry>, ContextMenu> contextMenuBuilder){
        this.contextMenuBuilder = contextMenuBuilder;
        return this;
    }

    public EntriesListViewBuilder removeListener(Callback<List<Entry>, Void> removeListener){
        this.removeListener = removeListener;
        return this;
    }

    /**
     * Lets build() configure an existing ListView, such as one injected from FXML, instead of
     * creating a new one.
     */
    public EntriesListViewBuilder setList(ListView<Entry> listView) {
        this.listView = listView;
        return this;
    }

    public ListView<Entry> build(List<Entry> entries) {
        if (listView == null){
            listView = new ListView<>();
        }

        listView.setCellFactory(createCellFactory());
        // FXCollections.observableList wraps the given list rather than copying it, so removals
        // made through the delete item also change the caller's list.
        listView.setItems(FXCollections.observableList(entries));
        // height follows the item count, capped at maxRows rows
        listView.prefHeightProperty().bind(
                Bindings.min(maxRows * itemHeight,
                        Bindings.size(listView.getItems()).multiply(itemHeight))
        );

        // Worked example for the height binding: with maxRows 5 and itemHeight 58, 3 items give
        // 174 px, and 10 items give min(290, 580) = 290 px.
        listView.setOnMouseClicked(event -> {
            if ((event.getClickCount() == 2) && (listView.getSelectionModel().getSelectedItem() != null)) {
                // A double-click with no selected entry does nothing.
                MementoApp.app.openViewEntry(Database.DB.libraries().get(libUUID), listView.getSelectionModel().getSelectedItem());
            }
        });

        if (dragAndDropAllowed) {
            setupDragAndDropAutoscroll(listView);
        }
        return listView;
    }

    private void dragAndDropAutoscrollStep(ActionEvent actionEvent) {
        // The scroll bar is looked up on every step; if none is found, the step does nothing.
        ScrollBar scrollBar = UIUtils.findScrollBarInList(listView, Orientation.VERTICAL);
        if (scrollBar == null) return;

        double newValue = scrollBar.getValue();
        newValue += autoScrollVelocity;
        // The result is clamped to 0..1; for example, 0.98 + 0.04 becomes 1.0, and the timeline
        // keeps running at the edge until stopped.
        newValue = Math.min(newValue, 1.0);
        newValue = Math.max(newValue, 0.0);
        scrollBar.setValue(newValue);
    }

    private void setupDragAndDropAutoscroll(ListView listView) {
        //move listView by drag&drop
        autoScrollTimeline.setCycleCount(Timeline.INDEFINITE);
        autoScrollTimeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS),
                        this::dragAndDropAutoscrollStep));
        listView.setOnDragExited((EventHandler<DragEvent>) event -> {
            // A positive y means the pointer left below the top edge, so the list scrolls down;
            // otherwise it scrolls up.
            if (event.getY() > 0) {
                autoScrollVelocity = 0.04;
            } else {
                autoScrollVelocity = -0.04;
            }
            if (!autoScrollDropped) {
                autoScrollTimeline.play();
            }
        });
        // Re-entering stops scrolling and clears the dropped flag, so the next exit can start
        // scrolling again.
        listView.setOnDragEntered((EventHandler<DragEvent>) event ->{
            autoScrollTimeline.stop();
            autoScrollDropped = false;
        });
        listView.setOnDragDone((EventHandler<DragEvent>) event -> autoScrollTimeline.stop());
        listView.setOnDragDropped((EventHandler<DragEvent>) event ->{
            autoScrollTimeline.stop();
            autoScrollDropped = true;
        });
        listView.setOnDragOver((EventHandler<DragEvent>) event -> {
            event.acceptTransferModes(TransferMode.MOVE);
        });
        // A manual scroll by the user stops auto-scroll.
        listView.setOnScroll((EventHandler<ScrollEvent>) event -> {
            autoScrollTimeline.stop();
        });
    }

    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        // Every cell gets its own visible options and its own context menu instance. The favorite
        // test always returns false.
        return l -> new EntriesListCell(createVisibleOptions(), createContextMenu(), entry -> false, null);
    }

    @Nullable
    public ContextMenu createContextMenu() {
        // Passes listView to the builder, so this can return a menu bound to null if it is called
        // before build() or setList().
        return contextMenuBuilder != null ? contextMenuBuilder.call(listView) : null;
    }

    protected EntriesListCellView.VisibleOptions createVisibleOptions() {
        // A thumbnail is shown only if some field template of the library is an icon field, and
        // color only if some template is an entry-color field.
        EntriesListCellView.VisibleOptions options = new EntriesListCellView.VisibleOptions()
                .setThumb(isHaveIcons())
                .setColor(isHaveColor())
                .setDraggable(dragAndDropAllowed);
        return options;
    }

    private boolean isHaveIcons() {
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isIcon);
    }

    private boolean isHaveColor() {
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isEntryColor);
    }

    protected void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    protected boolean isDragAndDropAllowed() {
        return dragAndDropAllowed;
    }
}
