/*
 * Finds the entries of another library that link to the current entry through a named Link to
 * Entry field, wraps each one as a script object and returns them as a scriptable list. linksFrom
 * resolves the library and field by case-insensitive title and returns a message string instead of
 * throwing when either lookup fails, then checks trigger permissions and loads the related entries
 * synchronously. When the field defines attribute templates, each wrapper gets an attribute source
 * that reads the relation attributes stored at the current entry's position among the linking
 * field's targets. Writes are only possible for JSEntry wrappers, which save through saveAttribute
 * and then persist the linking entry.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Callback;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class LinksFromFinder {
    /**
     * The entry whose incoming links are looked up; its UUID also selects the attribute slot in
     * each linking field.
     */
    private Entry entry;
    private Scriptable parentScope;
    /**
     * Builds the script wrapper for each related entry; the wrapper's type decides whether
     * relation attributes are writable.
     */
    private Function<Entry, JSEntryBase> entryObjectCreator;

    public LinksFromFinder(Entry entry, Scriptable parentScope, Function<Entry, JSEntryBase> entryObjectCreator) {
        this.entry = entry;
        this.parentScope = parentScope;
        this.entryObjectCreator = entryObjectCreator;
    }

    /**
     * Access is allowed if the triggers of the entry's library may use all libraries, if the
     * master library is the entry's own library, or if it is listed explicitly; otherwise a script
     * PermissionError is thrown.
     */
    private void checkPermission(LocalLibrary masterLibrary) {
        TriggersPermissions permission = TriggersManager.INSTANCE.getPermissions(entry.getLibUUID());
        if (!permission.isLibraries() && !entry.getLibUUID().equals(masterLibrary.getUuid()) &&
                !permission.getLibrariesIds().contains(masterLibrary.getUuid())){
            throw ScriptRuntime.constructError("PermissionError", "Can't access to " + masterLibrary.getTitle());
        }
    }

    /**
     * Returns either a ScriptableList or a String message; when several libraries or fields share
     * a title ignoring case, the first match found wins.
     */
    public Object linksFrom(String libName, String fieldName){
        LocalLibrary masterLibrary = Database.DB.libraries().values().stream().
                filter(l -> l.getTitle().equalsIgnoreCase(libName)).
                findFirst().orElse(null);
        if(masterLibrary == null){
            return libName+" not found";
        }

        FieldTemplate masterField = ModelUtils.getFields(masterLibrary.getUuid()).stream().
                filter(t -> t.getTitle().equalsIgnoreCase(fieldName)).
                findFirst().orElse(null);
        if(masterField == null){
            return fieldName+" not found in "+libName;
        }
        if(!(masterField.getController() instanceof LinkToEntryFieldController)){
            return fieldName+" must be Link to Entry field";
        }

        // The permission check runs only after both lookups succeed, so the "not found" messages
        // are returned regardless of access rights.
        checkPermission(masterLibrary);

        LinkToEntryFieldController masterFieldController = (LinkToEntryFieldController) masterField.getController();
        List<FieldTemplate> attrTemplates = masterFieldController.getAttributeTemplates(masterField);

        List<Object> jsEntries;
        try {
            // Any exception while loading or wrapping is returned to the script as its message
            // text, not rethrown.
            List<Entry> entries = new LoadRelatedEntriesService(masterLibrary.getUuid(), masterField, entry.getUUID(), new SortOptions(), null).loadSync();
            jsEntries = entries.stream().map(relatedEntry -> {
                JSEntryBase jsEntry = entryObjectCreator.apply(relatedEntry);

                // Attribute sources are attached only when the link field has attribute templates.
                if(attrTemplates.size() > 0){
                    EntryField masterFieldInstance = relatedEntry.getField(masterField.getUuid());
                    Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attrSource =
                            createAttributesSource(masterFieldController, attrTemplates, masterFieldInstance, jsEntry instanceof JSEntry);
                    jsEntry.setAttributesScriptSource(
                            new RelationAttributesScriptSource(attrSource,
                                    jsEntry instanceof JSEntry ? (field, source) -> {
                                                            // Stores the attribute in the linking entry's field
                                                            // first, then asks the wrapper to persist that
                                                            // field.
                                                            saveAttribute(masterFieldInstance, field);
                                                            ((JSEntry) jsEntry).saveIfPersist(masterFieldInstance);} : null));
                }
                return jsEntry;
            }).collect(Collectors.toList());
        } catch (Exception e){
            return e.getMessage();
        }
        return new ScriptableList(parentScope, jsEntries);
    }

    @NotNull
    private Callback<AttributeSource.IAttributesHostObject, List<EntryField>> createAttributesSource(LinkToEntryFieldController masterFieldController,
                                                                                                                List<FieldTemplate> attrTemplates,
                                                                                                                EntryField masterFieldInstance,
                                                                                                                boolean createDefaultContent) {
        // The attribute content and the slot index are read once, when the source is built, not on
        // each callback call.
        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) masterFieldController.getAttributes(masterFieldInstance.getContent());
        // Attributes are stored per target position: with targets [A, B, C] and the current entry
        // B, index is 1.
        int index = masterFieldController.getSlaveEntryUUIDs(masterFieldInstance).indexOf(entry.getUUID());

        // The callback ignores its host-object argument and always returns the fields built from
        // the captured attributes and index.
        return param -> attrTemplates.stream().
                map(t -> createAttributeField(createDefaultContent, attributes, index, t)).
                filter(Objects::nonNull).
                collect(Collectors.toList());
    }

    @Nullable
    private EntryField createAttributeField(boolean createDefaultContent, @Nullable LinkToEntryFieldController.RelationAttributes attributes, int index, FieldTemplate t) {
        FieldContent attrContent = null;
        if(attributes != null) {
            attrContent = attributes.getAttributeContent(index, t, createDefaultContent ?
                    t.getController().createDefaultEmptyContent(t) : null);
        } else if(createDefaultContent){
            attrContent = t.getController().createDefaultEmptyContent(t);
        }
        return attrContent != null ? new EntryField(t, attrContent) : null;
    }

    /**
     * Writes attrField's content under (current entry's position, template UUID), creating an
     * empty RelationAttributes when the field has none, and sets it back on the field; persisting
     * is left to the caller.
     */
    public void saveAttribute(EntryField masterField, EntryField attrField){
        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) masterField.getController().getAttributes(masterField.getContent());
        if(attributes == null){
            attributes = new LinkToEntryFieldController.RelationAttributes();
        }
        int index = ((LinkToEntryFieldController) masterField.getController()).getSlaveEntryUUIDs(masterField).indexOf(entry.getUUID());
        attributes.put(index, attrField.getTemplate().getUuid(), attrField.getContent());
        masterField.setAttributes(attributes);
    }

    public interface IAttributeSourceSetter {
        void setAttributesSource(Object entry, Callback<Entry, List<EntryField>> entryListCallback, EntryField masterField);
    }
}
