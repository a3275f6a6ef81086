/*
 * Helpers for choice-field items: one appends a new item with a fresh numeric code, and one builds
 * the themed text dialog used to type an item's name.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.TextInputDialog;

public class ChoiceItemsHelper {

    public static void addItem(String title, List<ChoiceFieldControllerBase.ChoiceItem> items ){
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        // The new code is one above the highest existing code: codes 2 and 5 give 6, and an empty
        // list gives 1. Gaps left by removed items are never reused.
        item.code = items.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;

        items.add(item);
    }
    public static TextInputDialog createEditChoiceItemDialog(String defaultValue) {
        // The dialog has the app theme applied and no header, and only the content prompt is set.
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setContentText( CommonStrings.getString("field.choice.add_item.text") );
        return dialog;
    }
}
