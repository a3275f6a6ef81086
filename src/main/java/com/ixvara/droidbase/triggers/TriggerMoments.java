package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * When a trigger runs relative to its event, or in which context an action is offered. Stored in a
 * trigger by name.
 */
public enum TriggerMoments implements ITitledObject {
    /**
     * Constants are stored by name, so renaming one makes saved triggers read their event's first
     * moment instead.
     */
    OPEN_FORM("trigger.moment.open_form"),
    BEFORE_SAVE("trigger.moment.before_save"),
    AFTER_SAVE("trigger.moment.after_save"),
    BEFORE_DELETE("trigger.moment.before_delete"),
    AFTER_DELETE("trigger.moment.after_delete"),
    BEFORE_SHOW("trigger.moment.before_show"),
    AFTER_SHOW("trigger.moment.after_show"),
    LIBRARY_CONTEXT("trigger.moment.library_context"),
    VIEW_ENTRY_CONTEXT("trigger.moment.view_entry_context"),
    LIST_ITEM_ENTRY_CONTEXT("trigger.moment.list_item_entry_context"),
    BULK_ACTIONS_CONTEXT("trigger.moment.bulk_actions_context");

    private final String titleId;

    TriggerMoments(String titleId) {
        this.titleId = titleId;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleId);
    }

    /**
     * The trigger's moment; a missing or unknown name reads as the first moment of the trigger's
     * event.
     */
    public static TriggerMoments getSafe(Trigger trigger) {
        for (TriggerMoments m : values()) {
            if (m.name().equals(trigger.getMoment())) {
                return m;
            }
        }
        // An unknown event falls back as well, so a trigger with neither name valid reads as
        // CREATE_ENTRY at OPEN_FORM.
        return TriggerEvents.getSafe(trigger).getMoments().get(0);
    }
}
