/*
 * Lists the places where a field's value can be shown, such as title, hint, status, icon or
 * embedded-object slots. Each constant resolves its resource key to a localized title once, when
 * the enum is initialized.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * Поля могут по-разному использоваться в вызывающем взаимодействии
 */
public enum FieldUsage implements ITitledObject {
    NOT_USAGE("none"),
    USAGE_IN_TITLE("field.usage.title"),
    USAGE_IN_HINT("field.usage.desc"),
    USAGE_IN_STATUS("field.usage.status"),
    USAGE_IN_ICON("field.usage.icon"),
    HIDDEN("field.usage.hidden"),
    EMBEDDED_OBJECT_NAME("field.usage.embedded.name"),
    EMBEDDED_OBJECT_HINT("field.usage.embedded.hint"),
    EMBEDDED_OBJECT_THUMB("field.usage.embedded.thumb");

    private String title;

    FieldUsage(String title) {
        // A null key would leave the title null instead of being looked up.
        this.title = title != null ? CommonStrings.getString(title) : null;
    }

    @Override
    public String toString() {
        // Returns the localized title, so lists and combo boxes display it directly.
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
