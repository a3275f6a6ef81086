package com.ixvara.mementofx.db.models;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.widgets.WidgetType;

import java.io.Serializable;

/**
 * A widget of a library, shown on the library's widget panel and on dashboards. Kept in the
 * library's widgets map keyed by uuid; persist and delete write through and commit at once. Widgets
 * sort by their order.
 */
public class Widget implements Serializable, Comparable<Widget> {
    private String uuid;
    private String libraryUUID;
    /**
     * The WidgetType name; a name this version does not know reads back as UNKNOWN.
     */
    private String type;
    private String title;
    private String icon;
    /**
     * New widgets show their name unless this is turned off.
     */
    private boolean displayName = true;
    /**
     * -1 stands for "no color".
     */
    private int color = -1;
    /**
     * Filter of the entries the widget works on, as LibraryFilter script JSON; null for all.
     */
    private String filter;
    /**
     * Options of the widget type as JSON; each type's builder reads its own shape.
     */
    private String options;
    private int order;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLibraryUUID() {
        return libraryUUID;
    }

    public void setLibraryUUID(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    public WidgetType getType() {
        // The loop is used instead of valueOf so that a null or unknown name gives UNKNOWN rather
        // than throwing.
        for (WidgetType t : WidgetType.values()) {
            if (t.name().equals(type)) return t;
        }
        return WidgetType.UNKNOWN;
    }

    public void setType(WidgetType type) {
        // A null type throws NullPointerException.
        this.type = type.name();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isDisplayName() {
        return displayName;
    }

    public void setDisplayName(boolean displayName) {
        this.displayName = displayName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void persist() {
        // The map is keyed by uuid, so a widget with the same uuid is replaced and the uuid must
        // be set first.
        Database.DB.widgets(libraryUUID).put(uuid, this);
        // Every persist and delete commits on its own, so changing many widgets means many
        // commits.
        Database.DB.commit();
    }

    public void delete() {
        Database.DB.widgets(libraryUUID).remove(uuid);
        Database.DB.commit();
    }

    @Override
    public int compareTo(Widget o) {
        // Integer.compare avoids the overflow that subtraction would give, such as -2 minus
        // Integer.MAX_VALUE. Widgets with equal order compare as equal.
        return Integer.compare(order, o.order);
    }
}
