/*
 * Static helpers that turn stored models from Database.DB into FieldTemplate, Entry and EntryField
 * objects and query them across a library. Field templates are read through ModelCache, while
 * entry lookups here read Database.DB directly. Master and slave libraries are linked through
 * fields whose controller is a LinkToEntryFieldController. The write paths update Database.DB,
 * commit, and then invalidate the affected ModelCache entries. The same helpers also manage
 * per-entry cloud commit records and sets of read comment ids.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.ScriptHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.reactfx.util.Tuple2;
import org.reactfx.util.Tuples;

public class ModelUtils {

    /**
     * serializeSpecialFloatingPointValues lets NaN and Infinity values be written out instead of
     * making Gson throw.
     */
    public static final Gson gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * Skips templates flagged as deleted (a null flag counts as not deleted) and templates without
     * a controller. toMap throws IllegalStateException if two remaining templates share a uuid.
     */
    public static Map<String, FieldTemplate> fieldsFromModels(Collection<FieldTemplateModel3> templates) {
        return templates.stream()
                .filter(t -> t.mDeleted == null || !t.mDeleted)
                .map(t -> FieldTemplate.create(gson, t))
                .filter(t -> t.getController() != null)
                .collect(Collectors.toMap(FieldTemplate::getUuid, v -> v));
    }

    public static Entry getEntry(String libUUID, String entryUUID) {
        Collection<FieldTemplate> fields = getFields(libUUID);
        return getEntry(libUUID, entryUUID, fields);
    }

    /**
     * Returns null when the library holds no stored entry with that uuid.
     */
    public static Entry getEntry(String libUUID, String entryUUID, Collection<FieldTemplate> fields) {
        EntryModel3 entryModel = Database.DB.entries(libUUID).get(entryUUID);
        return entryModel != null ? Entry.create(entryModel, fields, libUUID) : null;
    }

    /**
     * Linear scan over the cached templates; the first one whose number matches wins, and null
     * means none matched.
     */
    public static FieldTemplate getFieldByIndex(String libUUID, int fieldIndex) {
        return getFields(libUUID).stream().filter(f -> f.getNumber() == fieldIndex)
                        .findFirst().orElse(null);
    }

    /**
     * The first call for a library loads through getFieldsMap. Later calls return the same cached
     * collection until the key is invalidated.
     */
    public static Collection<FieldTemplate> getFields(String libUUID) {
        return ModelCache.INSTANCE.getFieldTemplatesCache().getUnchecked(libUUID);
    }

    /**
     * Reads straight from the database without the cache; this is the loader behind getFields.
     */
    public static Map<String, FieldTemplate> getFieldsMap(String libUUID) {
        return fieldsFromModels(Database.DB.fields(libUUID).values());
    }

    /**
     * Keeps only entries whose status is exactly the given value.
     */
    public static List<Entry> entriesFromModels(Collection<EntryModel3> entries,
                                                Collection<FieldTemplate> templates,
                                                int status, String libUUID) {
        return entries.stream()
                .filter(e -> e.getStatus() == status)
                .map(e->Entry.create(e, templates, libUUID))
                .collect(Collectors.toList());
    }

    /**
     * Returns the largest non-null int content among entries that are not deleted. With values 3
     * and 7 it gives 7, and with -2 and -5 it gives -2; 0 comes back only when there is no value.
     */
    public static int getMaxIntContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getIntContent() != null)
                .map(f -> f.getContent().getIntContent())
                .max(Comparator.naturalOrder()).orElse(0);
    }

    // Entries with status 2 are skipped
    public static Stream<EntryField> getEntryFieldStream(FieldTemplate template) {
        return Database.DB.entries(template.getLibUUID()).values().stream()
                .filter(e -> e.getStatus() != EntryModel3.STATUS_DELETED)
                .map(e -> e.getFieldByNumber(template.getNumber()))
                .filter(Objects::nonNull)
                .map(fm -> EntryField.create(template, fm));
    }


    /**
     * Sorts non-null string contents in natural order and keeps duplicates.
     */
    public static Collection<String> listStringContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getStringContent() != null)
                .map(f -> f.getContent().getStringContent())
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Each call makes a separate cache whose loader reads through the shared ModelCache field
     * cache. Collections it has loaded stay in it until this cache itself is invalidated.
     */
    public static LoadingCache<String, Collection<FieldTemplate>> createLibrariesFieldsCache() {
        return CacheBuilder.newBuilder().build(new CacheLoader<String, Collection<FieldTemplate>>() {
            @Override
            public Collection<FieldTemplate> load(String s) throws Exception {
                return ModelUtils.getFields(s);
            }
        });
    }

    /**
     * Maps each uuid to its position in iteration order. A repeated uuid keeps its last index: a,
     * b, a gives a=2 and b=1.
     */
    public static HashMap<String, Integer> createIndexMap(Collection<Entry> entries) {
        HashMap<String, Integer> result = new HashMap<>();
        int i = 0;
        for(Entry e : entries) {
            result.put(e.getUUID(), i++);
        }
        return result;
    }

    /**
     * A master is any library with at least one link field pointing at the slave uuid that
     * MementoApp also reports as active. This loads the field templates of every library.
     */
    public static Stream<LocalLibrary> allMasterLibraries(String slaveLibUUID) {
        return Database.DB.libraries().values().stream()
                .filter(l -> !findMasterLinkField(l.getUuid(), slaveLibUUID).isEmpty())
                .filter(l -> MementoApp.isActiveLibrary(l.getUuid()));
    }

    /**
     * A master is dropped only when the page found for it lists it as invisible; with no page it
     * is kept.
     */
    public static List<LocalLibrary> listMasterLibraries(String slaveLibUUID, EntryPages pages) {
        return allMasterLibraries(slaveLibUUID)
                .filter(l -> {
                    EntryPages.EntryPage page = pages.getPageForMasterLibrary(l.getUuid());
                    return page == null || !page._invisibleMasterLibraries.contains(l.getUuid());
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns every link field of the master that points at the given slave library, or an empty
     * list if none does.
     */
    public static List<FieldTemplate> findMasterLinkField(String masterLibUUID, String slaveLibUUID) {
        return getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .filter(f -> slaveLibUUID.equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
                .collect(Collectors.toList());
    }

    /**
     * Link fields with no slave uuid are left out. Two fields pointing at the same library give
     * that uuid twice.
     */
    public static List<String> listSlaveLibrariesUUIDs(String masterLibUUID) {
        return getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .map(f -> LinkToEntryFieldController.getSlaveLibraryUUID(f))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns the commit keys whose item touches the given field number.
     */
    public static List<String> findEntryCommitsByField(List<Map.Entry<String, EntryCommitItem>> localCommits, int fieldNumber) {
        return localCommits.stream().filter(e -> e.getValue().hasFieldNumber(fieldNumber))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Keeps the key with each item so callers can remove or report commits by key.
     */
    public static List<Map.Entry<String, EntryCommitItem>> findEntryCommits(String entryUUID,
                Map<String, EntryCommitItem> commits) {
        return commits.entrySet().stream()
                .filter(e -> e.getValue().getEntryUUID().equals(entryUUID))
                .collect(Collectors.toList());
    }

    /**
     * The matches are collected into a list first, so removing from the map does not happen while
     * its entry set is being streamed. The map comes from Database.DB and the removals are
     * committed.
     */
    public static void deleteEntryCommits(String libUUID, String entryUUID) {
        Map<String, EntryCommitItem> commits = Database.DB.entriesCloudCommits(libUUID);
        List<Map.Entry<String, EntryCommitItem>> entryCommits = ModelUtils.findEntryCommits(entryUUID, commits);
        entryCommits.forEach(c -> commits.remove(c.getKey()));
        Database.DB.commit();
    }

    /**
     * Takes the non-deleted entry with the latest mCreateTime. If that entry has no value for the
     * field, the result is null; earlier entries are not checked.
     */
    public static EntryField getLastEntryField(FieldTemplate template) {
        Optional<EntryModel3> max = Database.DB.entries(template.getLibUUID()).values().stream()
                .filter(entryModel3 -> entryModel3.getStatus() != EntryModel3.STATUS_DELETED)
                .max(Comparator.comparingLong(o -> o.mCreateTime));
        if(max.isPresent()) {
            FieldValueModel3 fieldModel = max.get().getFieldByNumber(template.getNumber());
            if(fieldModel != null) {
                return EntryField.create(template, fieldModel);
            }
        }

        return null;
    }

    /**
     * Stores the new model and commits, then drops both caches for the library so templates and
     * entries are rebuilt from it. Finally it pushes only this field to the server through
     * PushModelService.
     */
    public static void updateFieldModel(FieldTemplate template) {
        LocalLibrary library = Database.DB.libraries().get(template.getLibUUID());
        FieldTemplateModel3 model = template.createModel();
        Database.DB.fields(template.getLibUUID()).put(template.getUuid(), model);
        Database.DB.commit();

        ModelCache.invalidateEntriesCache(library.getUuid());
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());

        new PushModelService(library).start(new MementoPushCommand3.PushAttr.LibraryModelContainer(
                MementoAPI.TEMPLATE_ENGINE_VERSION).addField(model));
    }

    /**
     * Counts comments whose entryId equals the entry's uuid. The flag is true if any of those ids
     * is missing from the library's read set.
     */
    public static Tuple2<Integer, Boolean> countEntryComments(Entry entry, List<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(entry.getLibUUID());

        int count = 0;
        boolean haveUnreadComment = false;
        for(EntryCommentModel3 c : comments) {
            if(c.entryId != null && c.entryId.equals(entry.getUUID())) {
                count++;
                if(!readComments.contains(c.id)) {
                    haveUnreadComment = true;
                }
            }
        }

        return Tuples.t(count, haveUnreadComment);

    }

    /**
     * Adds the ids to the set returned by Database.DB and returns true if at least one id was new.
     * No commit happens here.
     */
    public static boolean markCommentReads(String libUUID, Collection<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(libUUID);

        boolean changed = false;
        for(EntryCommentModel3 comment : comments) {
            if(readComments.add(comment.id)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Script calculations run first so computed values are written with the entries. Each entry
     * then writes itself into the library's entry map, followed by one commit and an invalidation
     * of the entries cache.
     */
    public static void batchPersist(String libUUID, List<Entry> entries) {
        ScriptHelper scriptHelper = new ScriptHelper();
        scriptHelper.calc(entries);

        Map<String, EntryModel3> entriesMap = Database.DB.entries(libUUID);
        entries.forEach(e -> e.batchPersist(entriesMap));

        Database.DB.commit();

        ModelCache.invalidateEntriesCache(libUUID);
    }
}
