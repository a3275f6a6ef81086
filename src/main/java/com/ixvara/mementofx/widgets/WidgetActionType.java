/*
 * Lists the kinds of action a shortcut button can perform, pairing each with a string-resource key
 * for its title and a default icon id. ShortcutsWidgetItem falls back to getDefaultIconId when no
 * icon was chosen. getTitle looks the key up in CommonStrings on every call, so titles follow the
 * current resources. SCRIPT and ACTION_SCRIPT share the same default icon.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

public enum WidgetActionType implements ITitledObject {
    NONE("none",  "nova:subtract-circle-1.png"),
    OPEN_LIBRARY("widgets.shortcuts.open_library", "nova:content-book-2.png"),
    CREATE_ENTRY("widgets.shortcuts.create_entry", "nova:add-circle-1.png"),
    SCRIPT("widgets.shortcuts.script", "nova:video-control-play.png"),
    OPEN_CHART("widgets.shortcuts.chart", "nova:health-graph-1.png"),
    OPEN_FAVORITES("widgets.shortcuts.favorites", "nova:vote-heart-circle-1.png"),
    OPEN_HISTORY("widgets.shortcuts.history", "nova:hourglass.png"),
    COMMENTS("widgets.shortcuts.comments", "nova:chat-bubble-square-1.png"),
    ACTION_SCRIPT("widgets.shortcuts.action_script", "nova:video-control-play.png"),
    SCAN_BARCODE("widgets.shortcuts.barcode", "nova:camera-live-view-off.png"),
    PHOTO("widgets.shortcuts.photo", "nova:camera-1.png");


    private final String titleId;
    private final String defaultIconId;

    WidgetActionType(final String titleId, final String defaultIconId) {
        this.titleId = titleId;
        this.defaultIconId = defaultIconId;
    }

    public String getDefaultIconId() {
        return defaultIconId;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleId);
    }
}
