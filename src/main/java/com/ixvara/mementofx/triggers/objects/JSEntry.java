/*
 * Exposes a stored Entry to trigger scripts as a Rhino object with getters and functions. Reads go
 * to the Entry and to each field's controller. Writes (set, link, unlink, recalc, trash) follow
 * one of three save modes: an injected IScriptEntryFieldSaver, direct persistence that also marks
 * the top-level TriggerScriptScope as needing a push, or in-memory only when persist is false.
 * init, usually through create, must run before any accessor, since all of them read entry. attr
 * and setAttr delegate to the attribute source inherited from JSEntryBase.
 */
package com.ixvara.mementofx.triggers.objects;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.LinksFromFinder;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.IScriptEntryFieldSaver;
import com.ixvara.mementofx.triggers.TriggerScriptScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSEntry extends JSEntryBase {
    /**
     * Set by init, and replaced by a rebuilt Entry in setEntryStatus when persist is false.
     */
    protected Entry entry;
    /**
     * When false, changes stay in memory; JSLibrary.create turns it off while filling a new entry
     * and back on afterwards.
     */
    private boolean persist = true;
    /**
     * When set, this saver takes precedence over persist in saveIfPersist and recalc.
     */
    private IScriptEntryFieldSaver fieldSaver;

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public void setFieldSaver(IScriptEntryFieldSaver fieldSaver) {
        this.fieldSaver = fieldSaver;
    }

    @Override
    public String getClassName() {
        return "Entry";
    }

    public void init(Entry entry) {
        this.entry = entry;
    }

    @JSGetter
    public String id() {
        // URL-safe Base64 of the UUID string's bytes; JSLibrary.findById decodes it back to the
        // UUID.
        return Base64.encodeBase64URLSafeString(entry.getUUID().getBytes());
    }

    @JSGetter
    public Boolean favorite() {
        // Reads the library's favorites from the database on every call.
        return Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID());
    }

    @JSGetter
    public Boolean deleted() {
        return entry.getStatus() == EntryModel3.STATUS_TRASH;
    }

    @JSGetter
    public String title() {
        return entry.getTitle();
    }

    @JSGetter
    public String name() {
        return title();
    }

    @JSGetter
    public String description() {
        return entry.getHint();
    }

    @JSFunction
    public Object field(String name) {
        // getFieldByName may return null for an unknown name, which is reported as a TypeError
        // here.
        EntryField field = entry.getFieldByName(name);
        if (field == null) {
            throw ScriptRuntime.typeError("Can't find field " + name);
        }
        // The template's controller turns the stored field into a JavaScript value, with this
        // entry passed along as context.
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    @JSFunction
    public ScriptableList files(String name) {
        EntryField field = entry.getFieldByName(name);

        if (field != null && field.getController() instanceof FilesFieldControllerBase) {
            // The field's inner exporter yields the file URIs as one comma-separated string, which
            // is split into list items, e.g. "a,b" gives two items.
            String uris[] = field.getController().getInnerExporter().format(field, null).split(",");
            return new ScriptableList(this, new ArrayList<>(Arrays.asList(uris)));
        } else {
            throw ScriptRuntime.typeError("Can't find file field " + name);
        }
    }

    @JSFunction
    public void set(String name, Object value) {
        // The strings "null" and "undefined" clear the field; JSLibrary.create passes values
        // through Context.toString, which yields these strings for JavaScript null and undefined.
        if ("null".equals(value) || "undefined".equals(value)) {
            value = null;
        }
        EntryField field = entry.getFieldByName(name);
        // Only fields whose controller implements IImportedField accept values; any other field
        // fails in the same way as an unknown name.
        if (field == null || !(field.getTemplate().getController() instanceof IImportedField)) {
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to field " + name);
        }
        try {
            // The field's controller is known to implement IImportedField at this point.
            IFieldParser parser = ((IImportedField) field.getTemplate().getController()).getFieldParser();
            parser.parseJavaScript(field, value);
            // The save runs only after a successful parse; a FieldParseException skips it and
            // becomes a TypeError.
            saveIfPersist(field);
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to field " + name);
        }
    }

    public void saveIfPersist(EntryField field) {
        // Save order: a fieldSaver handles the single field; otherwise, with persist, the whole
        // entry is stored, re-indexed for search and flagged for push; otherwise only the title is
        // rebuilt in memory.
        if (fieldSaver != null){
            fieldSaver.save(field);
        } else if (persist) {
            entry.persist();
            Search.GET.index(entry.getLibUUID(), entry);

            setNeedPush();
        } else {
            entry.buildTitle();
        }
    }

    private void setNeedPush() {
        ((TriggerScriptScope)ScriptableObject.getTopLevelScope(this)).setNeedPush(true);
    }

    @JSFunction
    public void link(String name, JSEntry rel) {
        EntryField field = entry.getFieldByName(name);
        // The link is added through the controller; unlike set, this does not consult fieldSaver
        // or re-index search.
        if (field != null && field.getTemplate().getController() instanceof LinkToEntryFieldController) {
            ((LinkToEntryFieldController) field.getTemplate().getController()).addEntry(field, rel.entry.getUUID());
            if (persist) {
                entry.persist();
                setNeedPush();
            }
        } else {
            throw ScriptRuntime.typeError("Please, specify \"Link to entry\" field");
        }
    }

    @JSFunction
    public void unlink(String name, JSEntry rel) {
        EntryField field = entry.getFieldByName(name);
        if (field != null && field.getTemplate().getController() instanceof LinkToEntryFieldController) {
            // The reference is removed straight from the field content rather than through the
            // controller.
            field.getContent().removeRef(rel.entry.getUUID());
            if (persist) {
                entry.persist();
                setNeedPush();
            }
        } else {
            throw ScriptRuntime.typeError("Please, specify \"Link to entry\" field");
        }
    }

    @JSGetter
    public String author() {
        return entry.getAuthor();
    }

    @JSGetter
    public Date creationTime() {
        return entry.getCreationTime();
    }

    @JSGetter
    public Date lastModifiedTime() {
        return entry.getLastModifiedTime();
    }

    @JSFunction
    public void recalc() {
        // With a fieldSaver, script fields are recalculated and each script-controlled field is
        // saved through it; with persist, the entry is stored and flagged for push; otherwise only
        // the in-memory calculation runs.
        if (fieldSaver != null){
            new ScriptHelper().calc(entry);
            entry.getFields().stream().filter(f -> f.getTemplate().getController() instanceof ScriptFieldControllerBase)
                    .forEach(f-> fieldSaver.save(f));
        } else if (persist) {
            entry.persist();
            setNeedPush();
        } else {
            new ScriptHelper().calc(entry);
        }
    }

    @JSFunction
    public Object attr(String name) {
        // Works only after setAttributesScriptSource has given this instance a source.
        if (attributesScriptSource != null) {
            return attributesScriptSource.get(this, getEntry(), name);
        }
        throw ScriptRuntime.typeError("This entry instance does not support attr method");
    }

    @JSFunction
    public void setAttr(String name, Object value) {
        // Also requires the source to report that it supports setting.
        if (attributesScriptSource != null && attributesScriptSource.isSupportSet()) {
            attributesScriptSource.set(this, getEntry(), name, value);
        } else {
            throw ScriptRuntime.typeError("This entry instance does not support setAttr method");
        }
    }

    public Entry getEntry() {
        return entry;
    }

    static public JSEntry create(Entry entry, Scriptable parent) {
        JSEntry jsEntry = new JSEntry();
        // The prototype and parent come from the given scope before init, so setNeedPush later
        // finds the script's top-level scope through this parent.
        ScriptRuntime.setObjectProtoAndParent(jsEntry, parent);
        jsEntry.init(entry);
        return jsEntry;
    }

    @JSFunction
    public Object linksFrom(String libName, String fieldName) {
        // Each linked Entry found is wrapped in a new JSEntry parented on this entry's parent
        // scope, the same steps that create performs.
        return new LinksFromFinder(entry, getParentScope(), item -> {
            JSEntry entry = new JSEntry();
            ScriptRuntime.setObjectProtoAndParent(entry, getParentScope());
            entry.init(item);
            return entry;
        }).linksFrom(libName, fieldName);
    }

    @JSFunction
    public void trash() {
        // Calling trash on an entry already in the trash does nothing; untrash likewise does
        // nothing unless the entry is in the trash.
        if (deleted()) return;
        setEntryStatus(EntryModel3.STATUS_TRASH);
    }

    @JSFunction
    public void untrash() {
        if (!deleted()) return;
        setEntryStatus(EntryModel3.STATUS_NORMAL);
    }

    private void setEntryStatus(int status) {
        // With persist, the status change is stored and a push is flagged; otherwise a model copy
        // with the new status is rebuilt into a fresh Entry with the same field templates and
        // library, so deleted() reports the change without storing it.
        if (persist) {
            entry.changeStatus(status);
            setNeedPush();
        } else {
            EntryModel3 model = entry.createModel();
            model.setStatus(status);

            entry = Entry.create(model, entry.getFields().stream().map(EntryField::getTemplate)
                    .collect(Collectors.toList()), entry.getLibUUID());
        }
    }

}
