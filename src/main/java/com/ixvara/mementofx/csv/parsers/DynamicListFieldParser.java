/*
 * Converts multi-line text or a script array into a JSON array of checklist items and stores that
 * JSON through the string parser it extends. In text, each line is one item. A leading "*" marks
 * the item checked and a leading "-" marks it unchecked; the marker is removed. Script arrays may
 * mix list-item objects, plain objects with text and checked properties, and other values, which
 * are taken as unchecked text.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DynamicListFieldController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;

public class DynamicListFieldParser extends StringFieldParser {

    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        String content = null;
        if (!StringUtils.isEmpty(sourceValue)) {
            final List<DynamicListFieldController.ListItem> items = new ArrayList<>();
            // Blank lines inside the text stay as items with empty text, and trim removes a "\r"
            // left by Windows line ends.
            for (String s : sourceValue.split("\n")) {
                if (s != null) {
                    // Example: "* milk\n- eggs\nbread" gives milk checked, eggs unchecked and
                    // bread unchecked.
                    if (s.startsWith("*")) {
                        items.add(new DynamicListFieldController.ListItem(s.substring(1).trim(), true));
                    }
                    else if (s.startsWith("-")) {
                        items.add(new DynamicListFieldController.ListItem(s.substring(1).trim(), false));
                    }
                    else {
                        items.add(new DynamicListFieldController.ListItem(s.trim(), false));
                    }
                }
            }
            // Text made only of line breaks splits into no lines, so null is stored instead of an
            // empty array.
            content = items.isEmpty() ? null : ModelUtils.gson.toJson(items.toArray(new DynamicListFieldController.ListItem[0]));
        }
        super.parse(field, content, options);
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        List jsArray = ScriptUtils.toList(value);
        if (jsArray != null) {
            final List<DynamicListFieldController.ListItem> items = new ArrayList<>();
            for(Object oi : jsArray) {
                // Script list-item values keep both their value and their checked state.
                if (oi instanceof JSListItem li) {
                    items.add(new DynamicListFieldController.ListItem(li.value(), li.checked()));
                }
                else if (oi instanceof NativeObject) {
                    // Plain objects without a text property are skipped, and a missing checked
                    // property counts as false.
                    if (((NativeObject) oi).containsKey("text")) {
                        items.add(new DynamicListFieldController.ListItem(((NativeObject) oi).get("text").toString(),
                                ScriptRuntime.toBoolean(((NativeObject) oi).getOrDefault("checked", Boolean.FALSE))));
                    }
                }
                else {
                    // Any other element, such as a string or a number, becomes an unchecked item
                    // holding its script string form.
                    items.add(new DynamicListFieldController.ListItem(Context.toString(oi), false));
                }
            }
            super.parse(field,  items.isEmpty() ? null : ModelUtils.gson.toJson(items.toArray(new DynamicListFieldController.ListItem[0])), getDefaultParserOptions());
        }
        else {
            super.parseJavaScript(field, value);
        }
    }

}
