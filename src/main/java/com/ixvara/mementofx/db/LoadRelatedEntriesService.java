/*
 * Finds the entries of a master library whose link field points to one given entry and keeps only
 * those with normal status. It sorts them and, when a page is given, computes aggregation lines
 * over the fields that are visible and allowed. The same task runs as a JavaFX Service or on the
 * calling thread through loadSync.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadRelatedEntriesService extends Service<LoadRelatedEntriesService.RelatedEntries> {
    private String        masterLibraryUUID;
    private String        slaveEntryUUID;
    private SortOptions   sortOptions;
    private FieldTemplate masterField;
    private EntryPages.EntryPage page;

    public LoadRelatedEntriesService(String masterLibraryUUID, FieldTemplate masterField, String slaveEntryUUID, SortOptions sortOptions, EntryPages.EntryPage page) {
        this.masterLibraryUUID = masterLibraryUUID;
        this.slaveEntryUUID = slaveEntryUUID;
        this.sortOptions = sortOptions;
        this.masterField = masterField;
        this.page = page;
    }

    /**
     * Task.run executes call on the current thread; get then returns the result, or wraps a
     * failure in ExecutionException. The aggregation lines are discarded.
     */
    public List<Entry> loadSync() throws ExecutionException, InterruptedException {
        Task<RelatedEntries> task = createTask();
        task.run();
        return task.get().getEntries();
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    @Override
    protected Task<RelatedEntries> createTask() {
        return new Task<RelatedEntries>() {
            @Override
            protected RelatedEntries call() throws Exception {
                Map<String, FieldTemplate> templatesMap = ModelUtils.getFieldsMap(masterLibraryUUID);

                // Entries are tested on the raw models before Entry.create, so only linked entries
                // with normal status are built.
                List<Entry> entries = Database.DB.entries(masterLibraryUUID).values().stream()
                        .filter(e -> e.getStatus() == EntryModel3.STATUS_NORMAL && isHaveLink(e))
                        .map(e -> Entry.create(e, templatesMap.values(), masterLibraryUUID))
                        .collect(Collectors.toList());

                List<String> aggregation = new ArrayList<>();
                // An empty list skips both sorting and aggregation and returns an empty
                // aggregation list.
                if (entries.size() > 0) {
                    Comparator<Entry> comparator = sortOptions.createComparator(entries.get(0), templatesMap);
                    if (comparator != null) {
                        Collections.sort(entries, comparator);
                    }

                    if (page != null) {
                        LibraryAccessManager lam = new LibraryAccessManager(masterLibraryUUID);
                        // Aggregation covers only the fields the access manager reports as visible
                        // whose library is not listed in the page's set of master libraries to
                        // hide.
                        AggrBuilder aggrBuilder = new AggrBuilder(lam.visibleFields(templatesMap).values().stream()
                                .filter( t -> (!page._hideAggrMasterLibraries.contains(t.getLibUUID())))
                                .collect(Collectors.toList()));

                        if (aggrBuilder.getAggrItems().size() > 0) {
                            aggregation.addAll(aggrBuilder.calc(entries));
                        }
                    }
                }

                return new RelatedEntries(entries, aggregation);
            }

            private boolean isHaveLink(EntryModel3 entryModel) {
                // The link value is looked up by field number; an entry with no value for that
                // field counts as unlinked.
                FieldValueModel3 fieldModel = entryModel.getFieldByNumber(masterField.getNumber());
                if (fieldModel == null) {
                    return false;
                }
                EntryField field = EntryField.create(masterField, fieldModel);
                return LinkToEntryFieldController.isHaveLink(field, slaveEntryUUID);
            }
        };
    }

    /**
     * Result holder pairing the sorted related entries with their aggregation text lines, empty
     * when nothing was aggregated.
     */
    public static class RelatedEntries {

        private List<Entry> entries;
        private List<String> aggregation;

        public RelatedEntries(List<Entry> entries, List<String> aggregation) {
            this.entries = entries;
            this.aggregation = aggregation;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public List<String> getAggregation() {
            return aggregation;
        }
    }
}
