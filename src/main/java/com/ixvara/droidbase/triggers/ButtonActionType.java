package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * What a button field does when pressed; stored in the field options by name.
 */
public enum ButtonActionType implements ITitledObject {
    /**
     * Stored by constant name, so renaming a constant breaks options saved under the old name.
     */
    URL("button.action.url"),
    SCRIPT("button.action.script"),
    SHARE("button.action.share");

    private final String titleId;

    ButtonActionType(String titleId) {
        this.titleId = titleId;
    }

    @Override
    public String getTitle() {
        // Looked up on every call, so the title follows the current string resources.
        return CommonStrings.getString(titleId);
    }
}
