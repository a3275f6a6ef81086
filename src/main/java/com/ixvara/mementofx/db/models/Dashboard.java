/*
 * Holds a serializable dashboard: a titled grid with a column count and an ordered list of items,
 * each pointing at a widget and its library by UUID. Saving and deleting go straight to the shared
 * database's dashboards map, keyed by the dashboard UUID, followed by a commit. Membership checks
 * and removal match items by widget UUID, so one widget is treated as a single entry no matter how
 * many items reference it.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.Database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Dashboard implements Serializable, ITitledObject {
    private String uuid;
    private String title;
    private List<DashboardItem> items = new ArrayList<>();

    /**
     * Grid width used when no other value is set; set(...) and setColumns replace it.
     */
    private int columns = 5;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores this object under its UUID, replacing any earlier dashboard with the same key, then
     * commits. The UUID must be assigned before this is called.
     */
    public void persist() {
        Database.DB.dashboards().put(getUuid(), this);
        Database.DB.commit();
    }

    /**
     * Removes by UUID only, so the in-memory object stays usable after the commit.
     */
    public void delete() {
        Database.DB.dashboards().remove(getUuid());
        Database.DB.commit();
    }

    public int getColumns() {
        return this.columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public List<DashboardItem> getItems() {
        return this.items;
    }

    public void setItems(List<DashboardItem> items) {
        this.items = items;
    }

    /**
     * Calls equals on each item's widget UUID, so every item in the list needs a non-null one.
     */
    public boolean isContains(Widget widgetItem) {
        return getItems().stream().anyMatch(d -> d.getWidgetUUID().equals(widgetItem.getUuid()));
    }

    /**
     * Removes every item for that widget, not only the first one, so duplicate references all go
     * away together.
     */
    public void remove(Widget widgetItem) {
        this.items.removeIf(f -> f.getWidgetUUID().equals(widgetItem.getUuid()));
    }

    /**
     * Fluent setter that changes title and columns in one call and returns this for chaining.
     */
    public Dashboard set(String title, int columns) {
        this.title = title;
        this.columns = columns;
        return this;
    }

    /**
     * One dashboard cell. Only UUIDs are stored, so the widget and library are resolved elsewhere
     * when drawn.
     */
    public static class DashboardItem implements Serializable {

        private String uuid;
        private String libUUID;
        private String widgetUUID;

        /**
         * Размер, 1 - стандартный
         */
        private int size;

        public String getUuid() {
            return this.uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getLibUUID() {
            return this.libUUID;
        }

        public void setLibUUID(String lib) {
            this.libUUID = lib;
        }

        public String getWidgetUUID() {
            return this.widgetUUID;
        }

        public void setWidgetUUID(String id) {
            this.widgetUUID = id;
        }

        public int getSize() {
            return this.size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        /**
         * Builds a cell with a fresh random UUID and the standard size. The widget's own UUID and
         * library UUID are copied in so the cell can be matched and loaded later.
         */
        public static DashboardItem create(Widget widget) {
            DashboardItem item = new DashboardItem();
            item.setUuid(UUID.randomUUID().toString());
            item.setWidgetUUID(widget.getUuid());
            item.setSize(1);
            item.setLibUUID(widget.getLibraryUUID());
            return item;
        }
    }
}
