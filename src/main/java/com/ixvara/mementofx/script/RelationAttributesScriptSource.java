/*
 * Adapts a callback-produced list of relation attribute fields to script property access by name.
 * Lookups match template titles ignoring case and raise a script not-found error when nothing
 * matches; get converts the field through its controller, while set parses the script value into
 * the field and passes it to the saver. Without a saver, writes are ignored.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class RelationAttributesScriptSource {

    private Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributeSource;
    private BiConsumer<EntryField, Callback<AttributeSource.IAttributesHostObject, List<EntryField>>> saver;

    public RelationAttributesScriptSource(Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributeSource,
                                          BiConsumer<EntryField, Callback<AttributeSource.IAttributesHostObject, List<EntryField>>> saver) {
        this.attributeSource = attributeSource;
        this.saver = saver;
    }

    /**
     * The first title match ignoring case wins; null means no attribute of that name.
     */
    private EntryField findAttrField(List<EntryField> attrFields, String name){
        for (EntryField f : attrFields){
            if (f.getTemplate().getTitle().equalsIgnoreCase(name)){
                return f;
            }
        }
        return null;
    }

    public Object get(Scriptable scope, Entry entry, String name){
        EntryField attrField = findAttrField(scope, entry,name);
        return attrField.getTemplate().getController().getJavaScriptValue(attrField, scope);
    }

    @NotNull
    public EntryField findAttrField(Scriptable scope, Entry entry, String name) {
        // The attribute list is rebuilt through the callback on every lookup, with the entry as
        // host object.
        List<EntryField> attrFields = attributeSource.call(entry);
        EntryField attrField = findAttrField(attrFields,name);
        if(attrField == null){
            throw ScriptRuntime.notFoundError(scope, name);
        }
        return attrField;
    }

    public void set(Scriptable scope, Entry entry, String name, Object value){
        // read-only sources silently ignore writes
        if(!isSupportSet()){
            return;
        }
        EntryField attrField = findAttrField(scope, entry, name);
        // The attribute's controller must implement IImportedField for its value to be parsed from
        // script.
        IFieldParser parser = ((IImportedField) attrField.getTemplate().getController()).getFieldParser();
        try {
            parser.parseJavaScript(attrField, value);
        } catch (IFieldParser.FieldParseException e) {
            // Parse failures surface in the script as a TypeError naming the value and attribute.
            throw ScriptRuntime.typeError("Can't set value '"+value+"' to attribute "+name+" : "+e.getMessage());
        }
        // The saver receives the field after its content has been updated by the parser.
        saver.accept(attrField,attributeSource);
    }

    public boolean isSupportSet() {
        return saver != null;
    }
}
