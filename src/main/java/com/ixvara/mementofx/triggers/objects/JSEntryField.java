/*
 * Binds one EntryField of a JSEntry for scripts. Reading title or value goes through the field's
 * template and its controller. Assigning value parses the script value with the controller's field
 * parser and saves through the owning JSEntry's saveIfPersist, so the owner's save mode applies.
 * init must run before either accessor.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JSEntryField extends ScriptableObject {
    private EntryField field;
    private JSEntry entry;

    public void init(JSEntry entry, EntryField field) {
        this.entry = entry;
        this.field = field;
    }

    @JSGetter
    public String title() {
        return field.getTemplate().getTitle();
    }

    @JSGetter
    public Object value() {
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    @JSSetter
    public void setValue(Object value) {
        // The strings "null" and "undefined" are treated as clearing the field, as in JSEntry.set.
        if ("null".equals(value) || "undefined".equals(value)) {
            value = null;
        }

        try {
            ((IImportedField) field.getTemplate().getController()).getFieldParser().parseJavaScript(field, value);
            // The save goes through the owning entry and runs only after the parse succeeds; a
            // parse failure becomes a TypeError naming the field title.
            entry.saveIfPersist(field);
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to field " + field.getTemplate().getTitle());
        }
    }

    @Override
    public String getClassName() {
        return "EntryField";
    }
}
