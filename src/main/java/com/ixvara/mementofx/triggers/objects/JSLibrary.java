/*
 * Wraps a LocalLibrary for trigger scripts: it lists live entries and field titles, searches,
 * creates entries and finds entries that link to a given one. Every Entry returned is wrapped by
 * createJSEntry, which parents the JSEntry on this library object, so the entry reaches the
 * script's top-level scope through it. getEntriesStream is the shared source for entries and
 * linksTo. It reads all entry models from the database, keeps those with normal status, builds
 * each Entry with the library's current field templates, and orders them newest first. init must
 * run before any other call.
 */
package com.ixvara.mementofx.triggers.objects;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.search.TitleSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSLibrary extends ScriptableObject {
    private LocalLibrary library;
    private LibraryFilter filter;

    public void init(LocalLibrary library) {
        this.library = library;
    }

    @Override
    public String getClassName() {
        return "Library";
    }

    @JSGetter
    public String title() {
        return library.getTitle();
    }

    @JSFunction
    public ScriptableList entries() {
        return new ScriptableList(this, getEntriesStream().map(this::createJSEntry)
                .collect(Collectors.toList()));
    }

    @JSFunction
    public ScriptableList fields(){
        List<Object> titles = new ArrayList<>();
        ModelUtils.getFields(library.getUuid()).stream()
                .sorted().map(FieldTemplate::getTitle).forEach(titles::add);
        return new ScriptableList(this, titles);
    }

    public Stream<Entry> getEntriesStream() {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        // Trashed entries are dropped, and the rest are ordered by descending create time, e.g.
        // times 10, 30, 20 come out as 30, 20, 10; the field templates load once per call and are
        // shared by every entry.
        return Database.DB.entries(library.getUuid()).values().stream()
                .filter(m -> m.getStatus() == EntryModel3.STATUS_NORMAL).map(e->Entry.create(e, fields, library.getUuid()))
                .sorted(Comparator.comparingLong(Entry::getCreateTime).reversed());
    }

    @JSFunction
    public ScriptableList find(String query) {
        SearchService searchService  = new SearchService();
        // The search is limited to this library and runs synchronously.
        searchService.setFilter(Collections.singleton(library.getUuid()));
        List<Entry> entries  = searchService.searchSync(query);
        return new ScriptableList(this, entries.stream().map(this::createJSEntry)
                .collect(Collectors.toList()));
    }

    @JSFunction
    public JSEntry findByKey(String name) {
        TitleSearcher searcher = new TitleSearcher(library.getUuid());
        // When the searcher finds no match, scripts receive null.
        Entry entry = searcher.find(name);
        return entry != null ? createJSEntry(entry) : null;
    }

    protected JSEntry createJSEntry(Entry item) {
        return JSEntry.create(item, this);
    }

    @JSFunction
    public JSEntry create(NativeObject object){
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        JSEntry jsEntry =  createJSEntry(entry);

        // With persist off, each set call parses into memory and only rebuilds the title; persist
        // is turned back on so later script changes to the returned entry are stored.
        jsEntry.setPersist(false);
        // Only object keys that match a field title are used, and other keys are ignored; each
        // value is turned into a string and parsed by that field's parser, so a field that cannot
        // take it raises a TypeError before anything is stored.
        fields.stream().filter(field -> object.containsKey(field.getTitle())).forEach(field -> {
            String value = Context.toString(object.get(field.getTitle()));
            jsEntry.set(field.getTitle(), value);
        });
        jsEntry.setPersist(true);

        // One call stores the fully filled entry and queues its push.
        entry.persistAndPush();
        // Entries of encrypted libraries are not added to the search index.
        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entry);
        }
        return jsEntry;
    }

    @JSFunction
    public ScriptableList linksTo(JSEntry entry) {
        String entryUUID = entry.getEntry().getUUID();
        // Scans every normal-status entry's fields and keeps the entries with at least one link
        // field that references the given entry's UUID.
        return new ScriptableList(this, getEntriesStream().filter(e -> {
            for (EntryField f : e.getFields()) {
                if (f.getTemplate().getController() instanceof LinkToEntryFieldController
                        && LinkToEntryFieldController.isHaveLink(f, entryUUID)) {
                    return true;
                }
            }
            return false;
        }).map(this::createJSEntry).collect(Collectors.toList()));
    }

    @JSFunction
    public JSEntry findById(String id) {
        // Reverses JSEntry.id: the Base64 text decodes back to the entry's UUID, which keys the
        // database map.
        String innerId = new String(Base64.decodeBase64(id));
        EntryModel3 entryModel = Database.DB.entries(library.getUuid()).get(innerId);
        Entry entry = Entry.create(entryModel, ModelUtils.getFields(library.getUuid()), library.getUuid());
        return entry != null ? createJSEntry(entry) : null;
    }

    public void setFilter(LibraryFilter filter) {
        this.filter = filter;
    }
}
