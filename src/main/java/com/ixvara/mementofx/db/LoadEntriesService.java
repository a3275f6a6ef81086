/*
 * Loads one library's entries in a background JavaFX task and returns the field templates, the
 * filtered and sorted entries, an index map built from that final list, the library's comments,
 * and groups of entries that share a value that should be unique. The setters only store state;
 * each new task reads that state when it runs: status filter, saved and tab filters, quick filter,
 * full-text query and its fields, sort options and an extra predicate for calculated fields.
 * Within a run, calculated fields are evaluated first, then the tab and saved filters, then the
 * uniqueness checks, then the quick filter and query, and sorting comes last. restart(long) delays
 * reloads and drops any pending earlier request.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

import org.apache.commons.lang.BooleanUtils;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.jetbrains.annotations.NotNull;

public class LoadEntriesService extends Service<LoadEntriesService.LoadEntriesResult> {
    private final static Logger log = Logger.getLogger(LoadEntriesService.class.getName());

    private String libUUID;
    private SortOptions sortOptions;
    private LibraryFilter filter;
    private LibraryFilter tabFilter;
    private ILibraryFilter quickFilter;
    /**
     * Pending selection that a caller sets; getAndClearSelectEntryUUID reads and clears it in one
     * atomic step, so one read consumes it.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<String>(null);
    private LibraryController.EntriesStatusFilter statusFilter = LibraryController.EntriesStatusFilter.NORMAL;
    /**
     * Stays true until a run reaches the end of call, and gates the OPEN_LIBRARY triggers so that
     * they fire only on the first successful load of this service instance.
     */
    private boolean firstLoad = true;
    /**
     * Read once in the constructor from the user config, with "true" as the default;
     * BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case, and any other value turns
     * parallel calculation off.
     */
    private boolean calcFieldParallel;

    private String query;
    /**
     * Field UUIDs the text query searches; an empty set means every indexable field.
     */
    private Set<String> queryFields = new HashSet<>();
    /**
     * Optional extra test that forces a calculated field to be computed even when no display,
     * filter, sort or colour rule uses it.
     */
    private Predicate<FieldTemplate> calcFieldFilter;

    private DelayedLoadEntriesRunnerTask delayedLoadEntriesRunnerTask;

    public static class LoadEntriesResult {
        private List<Entry> entries;
        private Map<String, FieldTemplate> fields;
        private Map<String, Integer> entriesIndex;
        private List<EntryCommentModel3> comments;
        /**
         * Starts empty rather than null, so callers can read it even when no duplicates were
         * found.
         */
        private List<NonUniqueField> nonUniqueFields = new ArrayList<>();

        public List<EntryCommentModel3> getComments() {
            return comments;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public Map<String, FieldTemplate> getFields() {
            return fields;
        }

        public Map<String, Integer> getEntriesIndex() {
            return entriesIndex;
        }

        public List<NonUniqueField> getNonUniqueFields() {
            return nonUniqueFields;
        }
    }

     /**
      * One duplicated value of one field, together with the UUIDs of the entries sharing it; a set
      * of three entries all titled "A" gives getCount() == 3.
      */
     public static class NonUniqueField {
        FieldTemplate field;
        String value;
        Set<String> uuids;

        public NonUniqueField(FieldTemplate field, String value, Set<String> uuids) {
            this.field = field;
            this.value = value;
            this.uuids = uuids;
        }

        public FieldTemplate getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public int getCount() {
            return uuids.size();
        }
    }


    public LoadEntriesService(String libUUID, SortOptions sortOptions, LibraryFilter filter) {
        this.libUUID = libUUID;
        this.sortOptions = sortOptions;
        this.filter = filter;
        // BooleanUtils.toBoolean("true") is true, and so are "on" and "yes" in any case, while any
        // other string such as "false" turns off parallel calculation; the value is read only
        // here, so a config change takes effect only for services built afterwards.
        calcFieldParallel = BooleanUtils.toBoolean(MementoApp.app.getUserConfig().getProperty("calculate_field_parallel", "true"));
    }

    public void setStatusFilter(LibraryController.EntriesStatusFilter statusFilter){
        this.statusFilter = statusFilter;
    }


    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public LoadEntriesService setQuery(String query){
        this.query = query;
        return this;
    }
    public LoadEntriesService setQueryFields(Collection<String> queryFields){
        this.queryFields.clear();
        this.queryFields.addAll(queryFields);
        return this;
    }
    public LoadEntriesService clearQueryFields(){
        queryFields.clear();
        return this;
    }

    public LoadEntriesService setQuickFilter(ILibraryFilter quickFilter) {
        this.quickFilter = quickFilter;
        return this;
    }

    public void setFilter(LibraryFilter filter){
        this.filter = filter;
    }

    public void setTabFilter(LibraryFilter tabFilter) {
        this.tabFilter = tabFilter;
    }

    public LibraryFilter getTabFilter() {
        return tabFilter;
    }

    /**
     * Replaces each held filter with the one the database now has under the same UUID, so edits to
     * a filter show up on the next load; a reloaded tab filter that is no longer marked for tab
     * use is dropped.
     */
    public void invalidateFilters(){
        if (filter != null) {
            filter = Database.DB.filters(libUUID).get(filter.getUuid());
        }
        if (tabFilter != null) {
            tabFilter = Database.DB.filters(libUUID).get(tabFilter.getUuid());
            if (tabFilter != null && !tabFilter.isUseAsTab()){
                tabFilter = null;
            }

        }
    }


    public void setSelectEntryUUID(String selectEntryUUID) {
        this.selectEntryUUID.set(selectEntryUUID);
    }

    /**
     * A second call returns null until setSelectEntryUUID is called again.
     */
    public String getAndClearSelectEntryUUID() {
            return selectEntryUUID.getAndSet(null);
    }


    @Override
    protected Task<LoadEntriesResult> createTask() {
        return new Task<LoadEntriesResult>(){
            @Override
            protected LoadEntriesResult call() throws Exception {

                long start = System.currentTimeMillis();
                LocalLibrary library = Database.DB.libraries().get(libUUID);
                LibraryAccessManager lam = new LibraryAccessManager(library);
                if (firstLoad) {
                    // Fires synchronously inside the task, before any entry data is read.
                    TriggersManager.INSTANCE.event(TriggerEvents.OPEN_LIBRARY, TriggerMoments.BEFORE_SHOW, new TriggerScriptScope(library));
                }

                LoadEntriesResult result = new LoadEntriesResult();
                result.fields = ModelUtils.fieldsFromModels(Database.DB.fields(libUUID).values());
                // TRASH loads trashed entries; both NORMAL and FAVORITES load normal entries, and
                // FAVORITES is narrowed to the favorites set just below.
                result.entries = ModelUtils.entriesFromModels(Database.DB.entries(libUUID).values(),
                        result.fields.values(), statusFilter == LibraryController.EntriesStatusFilter.TRASH ? EntryModel3.STATUS_TRASH : EntryModel3.STATUS_NORMAL, libUUID);

                if (statusFilter == LibraryController.EntriesStatusFilter.FAVORITES) {
                    Set<String> favorites = Database.DB.favorites(libUUID);
                    result.entries = result.entries.stream().filter( e -> favorites.contains(e.getUUID())).collect(Collectors.toList());
                }

                // Only calculated fields that something needs are computed. They must be computed
                // before the tab and saved filters, because those filters can test their values.
                List<FieldTemplate> visibleCalcFields = listVisibleCalcFields(result.fields.values());

                if (result.entries.size() > 0 && visibleCalcFields.size() > 0) {
                    long calcStart = System.currentTimeMillis();
                    ScriptHelper scriptHelper = new ScriptHelper()
                            .setCalcFields(visibleCalcFields, result.fields.values())
                            .setParallel(calcFieldParallel && result.entries.size() > 50);
                    scriptHelper.calc(result.entries);
                    log.info("Scripts executed successfully in " + (System.currentTimeMillis() - calcStart) + " ms");
                }

                if (tabFilter != null) {
                    result.entries = tabFilter.filter(result.entries);
                }

                if (filter != null) {
                    result.entries = filter.filter(result.entries);
                }

                //unique fields
                if (library.getOptions().mUniqueNames) {
                    result.nonUniqueFields.addAll(searchNonUniqueTitles(result.entries, lam));
                }
                // Each field marked unique adds its own groups, so one entry can appear in several
                // NonUniqueField results.
                result.fields.values().stream().filter(FieldTemplate::isUnique).forEach( t -> {
                    result.nonUniqueFields.addAll(searchNonUniqueValues(result.entries, t));
                });


                if (quickFilter != null) {
                    result.entries = quickFilter.filter(result.entries);
                }

                // A null query means no text search; any non-null query, even an empty one, runs
                // through the Lucene index.
                if (query != null) {
                    result.entries = result.entries.stream().filter(createFilterByQuery(result.fields.values()))
                            .collect(Collectors.toList());
                }

                if (result.entries.size() > 0) {
                    // The comparator is built from the first entry, so the sort is skipped for an
                    // empty list, and a null comparator keeps the order left by the earlier steps.
                    Comparator<Entry> comparator = sortOptions.createComparator(result.entries.get(0), result.fields);
                    if (comparator != null) {
                        Collections.sort(result.entries, comparator);
                    }
                }

                result.entriesIndex = ModelUtils.createIndexMap(result.entries);
                result.comments     = LibrariesCommentsCache.GET.getLibraryComments(libUUID);
                if (firstLoad) {
                    // Dispatched with eventAsync, so the task returns without waiting for the
                    // AFTER_SHOW scripts.
                    TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_LIBRARY, TriggerMoments.AFTER_SHOW, new TriggerScriptScope(library));
                }
                // Reached only when no earlier step threw; after a failure the flag stays true,
                // and both triggers fire again on the next run.
                firstLoad = false;
                log.info("Records been loaded from database for " + (System.currentTimeMillis() - start) + " ms");
                return result;
            }

            @NotNull
            private Predicate<Entry> createFilterByQuery(Collection<FieldTemplate> fields) throws IOException, ParseException {
                MultiFieldQueryParser queryParser = new MultiFieldQueryParser(fields.stream()
                        .filter(f -> queryFields.isEmpty() || queryFields.contains(f.getUuid()))
                        .filter(f -> f.getController() instanceof IIndexField)
                        .map(FieldTemplate::getUuid).toArray(String[]::new),
                        Search.GET.getAnalyzer());

                IndexSearcher searcher = Search.GET.getIndexSearcher();
                try {
                    ScoreDoc[] docs = searcher.search(Search.GET.createQuery(queryParser, query,
                            Collections.singleton(libUUID)), Integer.MAX_VALUE).scoreDocs;
                    Set<String> uuids = Stream.of(docs).map(d -> {
                        try {
                            return searcher.doc(d.doc, Collections.singleton("uuid")).get("uuid");
                        } catch (IOException e) {
                            // A hit whose document cannot be read adds null instead of failing the
                            // whole search.
                            return null;
                        }
                    }).collect(Collectors.toSet());

                    return e -> uuids.contains(e.getUUID());
                } finally {
                    Search.GET.release(searcher);
                }
            }
        };
    }



    public static List<NonUniqueField> searchNonUniqueTitles(List<Entry> entries, LibraryAccessManager lam) {
        // peek builds each entry's title with the access manager before grouping, and groups of
        // more than one are reported under a "name" template made here; titles "A", "B", "A" give
        // one group "A" with count 2. Collectors.groupingBy rejects a null key, so every entry
        // must end up with a non-null title.
        Map<String, List<Entry>> groups = entries.stream().peek(entry -> entry.checkBuildTitle(lam))
                .collect(Collectors.groupingBy(Entry::getTitle));
        return groups.entrySet().stream().filter(e -> e.getValue().size() > 1)
                .map(e -> new NonUniqueField(new FieldTemplate("name", CommonStrings.getString("entry_name")),
                        e.getKey(), e.getValue().stream().map(Entry::getUUID).collect(Collectors.toSet())))
                .collect(Collectors.toList());
    }

    public static List<NonUniqueField> searchNonUniqueValues(List<Entry> entries, FieldTemplate fieldTemplate) {
        // Entries whose field value is empty are dropped before grouping, so blanks never count as
        // duplicates; values "5", "5" and an empty value give one group "5" with count 2. Grouping
        // is by the string form of the value.
        Map<String, List<Pair<Entry, EntryField>>> groups = entries.stream()
                .map(e -> new Pair<>(e, e.getField(fieldTemplate.getUuid())))
                .filter(p -> !p.getValue().isEmptyValue())
                .collect(Collectors.groupingBy(e -> e.getValue().getStringValue()));
        return groups.entrySet().stream().filter(e -> e.getValue().size() > 1)
                .map(e -> new NonUniqueField(fieldTemplate, e.getKey(),
                        e.getValue().stream().map(p -> p.getKey().getUUID()).collect(Collectors.toSet())))
                .collect(Collectors.toList());
    }

    /**
     * Reads filter, tabFilter, sortOptions and calcFieldFilter at the time it is called, so it
     * must run after those are set for the current load.
     */
    private List<FieldTemplate> listVisibleCalcFields(Collection<FieldTemplate> allFields) {
        Set<String> filterUUIDs = new HashSet<>();
        if (filter != null) {
            filterUUIDs.addAll(filter.getUsedFieldUUIDs());
        }
        if (tabFilter != null) {
            filterUUIDs.addAll(tabFilter.getUsedFieldUUIDs());
        }
        Set<String> sortUUIDs = sortOptions.getUsedFieldUUIDs();
        return allFields.stream().filter(f -> f.getController() instanceof ScriptFieldControllerBase).filter(f ->
                f.getUsage() != FieldUsage.NOT_USAGE
                        || filterUUIDs.contains(f.getUuid())
                        || f.isEntryColor()
                        || sortUUIDs.contains(f.getUuid())
                        || (calcFieldFilter != null && calcFieldFilter.test(f))
        ).collect(Collectors.toList());
    }

     public void setCalcFieldFilter(Predicate<FieldTemplate> calcFieldFilter) {
        this.calcFieldFilter = calcFieldFilter;
    }

    /**
     * Waits for the delay and then asks the service to restart on the JavaFX thread, unless the
     * task was cancelled first. Task.cancel() interrupts the running thread, so cancelling it
     * during the sleep ends it with an InterruptedException.
     */
    public static class DelayedLoadEntriesRunnerTask extends Task<Void> {
        private final LoadEntriesService service;
        private final long delay;

        public DelayedLoadEntriesRunnerTask(LoadEntriesService service, long delay) {
            this.service = service;
            this.delay = delay;
        }

        @Override
        protected Void call() throws Exception {
            long startTime = System.currentTimeMillis();
            // startTime was taken just above, so this is about equal to delay; a zero or negative
            // delay skips the sleep.
            long sleepTime = (startTime + delay) - System.currentTimeMillis();
            if(sleepTime > 0 && !isCancelled()) {
                Thread.sleep(sleepTime);
            }
            if (!isCancelled()) {
                // Service.restart must run on the JavaFX Application Thread, so it is posted with
                // Platform.runLater rather than called from this worker thread.
                Platform.runLater(service::restart);
            }
            return null;
        }
    }

    /**
     * Перезапуск сервиса с задержкой: задача, созданная предыдущим вызовом и ещё
     * не выполнившая перезапуск, отменяется, поэтому срабатывает только последний вызов.
     */
    public synchronized void restart(long delay) {
        // synchronized, so two callers cannot both leave a live runner behind. Cancelling a runner
        // that has already finished does nothing, so a restart it already posted still happens.
        if (delayedLoadEntriesRunnerTask != null) {
            delayedLoadEntriesRunnerTask.cancel();
        }
        delayedLoadEntriesRunnerTask = new DelayedLoadEntriesRunnerTask(this, delay);
        new Thread(delayedLoadEntriesRunnerTask).start();
    }
}
