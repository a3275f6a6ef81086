/*
 * Fills a link field with references to entries of the library the field links to. Text is split
 * into comma-separated, optionally quoted titles, and each title is looked up in that library;
 * titles with no match are dropped. A script value may be a single entry object, an array of entry
 * objects and title strings, or anything else, which is converted to text and parsed. An entry
 * object from a different library raises a parse error.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.TitleSearcher;
import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LinkToEntryFieldParser implements IFieldParser {

    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Empty text leaves the existing references untouched; the script path clears them first.
        if (CommonUtils.isEmpty(sourceValue)) {
            return; //do nothing
        }

        String libUUID = getSlaveLibraryUUID(field);
        TitleSearcher titleSearcher = new TitleSearcher(libUUID);
        // Commas inside double quotes do not split, so "Smith, J",Doe gives two titles, and the
        // quotes are removed before lookup.
        String[] names = sourceValue.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

        field.getContent().setRefs(Arrays.stream(names)
                .map(name -> titleSearcher.find(StringUtils.unwrap(name.trim(), '"')))
                .filter(Objects::nonNull)
                .map(Entry::getUUID)
                .collect(Collectors.toList()));

        // When the field has no string content yet, a random UUID is stored there.
        if (StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
    }

    public String getSlaveLibraryUUID(EntryField field) {
        return LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate());
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // References are cleared first, so each script value replaces the previous links; null
        // ends with no links, because parse returns early on empty text.
        field.getContent().clearRef();
        TitleSearcher titleSearcher = null;
        if (value != null) {
            String slaveLibUUID = getSlaveLibraryUUID(field);
            if (value instanceof JSEntry) {
                JSEntry entry = castToJsEntry(value, slaveLibUUID);
                addEntryToRef(field, entry.getEntry());
                return;
            } else {
                List jsArray = ScriptUtils.toList(value);
                if (jsArray != null) {
                    // Null elements, and elements that are neither entry objects nor strings, such
                    // as numbers, are skipped.
                    for (Object item : jsArray) {
                        if (item == null) continue;
                        if (item instanceof JSEntry) {
                            JSEntry entry = castToJsEntry(item, slaveLibUUID);
                            addEntryToRef(field, entry.getEntry());
                        } else if (item instanceof String) {
                            // The searcher is created lazily, only once the array holds a title
                            // string.
                            if (titleSearcher == null) {
                                titleSearcher = new TitleSearcher(slaveLibUUID);
                            }
                            // Unlike the text path, array strings are not unquoted and may contain
                            // commas.
                            Entry entry = titleSearcher.find(((String) item).trim());
                            if (entry != null) {
                                addEntryToRef(field, entry);
                            }
                        }
                    }
                    return;
                }
            }
        }
        // Reached for null and for values that are neither entries nor arrays, such as a single
        // title string.
        parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    public void addEntryToRef(EntryField field, Entry entry) {
        ((LinkToEntryFieldController) field.getTemplate().getController()).addEntry(field, entry.getUUID());
    }

    private JSEntry castToJsEntry(Object item, String slaveLibUUID) throws FieldParseException {
        JSEntry entry = (JSEntry) item;
        // An entry from another library throws at once, and links already added from earlier array
        // elements stay in place.
        if (!entry.getEntry().getLibUUID().equals(slaveLibUUID)) {
            throw new FieldParseException("Entry does not match the library");
        }
        return entry;
    }


}
