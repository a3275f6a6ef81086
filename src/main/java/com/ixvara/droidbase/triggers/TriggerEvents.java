/*
 * Lists the events a script can be bound to, each with a string key for its title and a fixed list
 * of moments it may run at. getSafe turns a trigger's stored event name back into a constant, and
 * TriggerMoments.getSafe falls back to the first moment of that constant's list. So every constant
 * here names at least one moment, and the first one listed is the default. Titles are looked up
 * through CommonStrings when asked for, not stored.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

/**
 * What a script is bound to. Each event lists the moments it can run at; stored in a trigger by
 * name.
 */
public enum TriggerEvents implements ITitledObject {
    /**
     * The first moment listed is the fallback: a CREATE_ENTRY trigger with an unreadable moment
     * runs at OPEN_FORM, and a DELETE_ENTRY one runs at BEFORE_DELETE.
     */
    CREATE_ENTRY("trigger.event.create_entry",
            TriggerMoments.OPEN_FORM, TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    MODIFY_ENTRY("trigger.event.modify_entry",
            TriggerMoments.OPEN_FORM, TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    DELETE_ENTRY("trigger.event.delete_entry",
            TriggerMoments.BEFORE_DELETE, TriggerMoments.AFTER_DELETE),
    MODIFY_FIELD("trigger.event.modify_field",
            TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    OPEN_ENTRY_CARD("trigger.event.open_entry_card",
            TriggerMoments.BEFORE_SHOW, TriggerMoments.AFTER_SHOW),
    ADD_FAVORITES("trigger.event.add_favorites",
            TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    REMOVE_FAVORITES("trigger.event.remove_favorites",
            TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    OPEN_LIBRARY("trigger.event.open_library",
            TriggerMoments.BEFORE_SHOW, TriggerMoments.AFTER_SHOW),
    LINK_ENTRY("trigger.event.link_entry",
            TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    UNLINK_ENTRY("trigger.event.unlink_entry",
            TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    ACTION("trigger.event.action",
            TriggerMoments.LIBRARY_CONTEXT, TriggerMoments.VIEW_ENTRY_CONTEXT,
            TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, TriggerMoments.BULK_ACTIONS_CONTEXT),
    COMMON("trigger.event.common", TriggerMoments.LIBRARY_CONTEXT),
    BUTTON("trigger.event.button", TriggerMoments.VIEW_ENTRY_CONTEXT),
    DATA_SOURCE("trigger.event.data_source", TriggerMoments.LIBRARY_CONTEXT),
    WIDGET_CONTENT("trigger.event.widget_content", TriggerMoments.LIBRARY_CONTEXT);

    private final String titleId;
    private final List<TriggerMoments> moments;

    TriggerEvents(String titleId, TriggerMoments... moments) {
        this.titleId = titleId;
        // Arrays.asList gives a fixed-size list over the varargs array, so add or remove on
        // getMoments() throws UnsupportedOperationException.
        this.moments = Arrays.asList(moments);
    }

    public List<TriggerMoments> getMoments() {
        return moments;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleId);
    }

    /**
     * The trigger's event; a missing or unknown name reads as CREATE_ENTRY.
     */
    public static TriggerEvents getSafe(Trigger trigger) {
        for (TriggerEvents e : values()) {
            // The match is exact and case-sensitive, so a null or lower-case stored name matches
            // nothing and falls through to CREATE_ENTRY.
            if (e.name().equals(trigger.getEvent())) {
                return e;
            }
        }
        return CREATE_ENTRY;
    }
}
