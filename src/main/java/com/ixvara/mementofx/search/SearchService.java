/*
 * Runs full-text searches over the shared index, either as a background task or synchronously, and
 * turns the top 100 hits back into database entries. The query parser is built on the first search
 * over every indexable field of every library, giving title fields more weight than hint, status
 * and other fields. An optional set of library UUIDs, given through setFilter or setFilterAll,
 * limits the results, and null means all libraries. Search failures and cancellation yield an
 * empty list.
 */
package com.ixvara.mementofx.search;

import com.google.common.cache.LoadingCache;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class SearchService extends SearchServiceBase<List<Entry>> {
    private static final Logger log = Logger.getLogger(SearchService.class.getName());

    private MultiFieldQueryParser queryParser;
    /**
     * Read by each task when it runs, not when the search is requested.
     */
    private Set<String> librariesUUIDs = null;

    @Override
    protected Task<List<Entry>> createTask() {
        return new Task<List<Entry>>() {
            @Override
            protected List<Entry> call() throws Exception {
                // Reads the volatile query once, so this run uses a single value even if search()
                // replaces it meanwhile.
                String currentQuery = query;
                return doSearch(currentQuery, librariesUUIDs);
            }
        };
    }

    public void setFilterAll(){
        // Snapshots the active libraries at call time; libraries activated later are left out
        // until this is called again.
        librariesUUIDs = new HashSet<>(MementoApp.getActiveLibraries());
    }
    public void setFilter(Set<String> librariesUUIDs){
        this.librariesUUIDs = librariesUUIDs;
    }

    /**
     * Runs on the caller's thread outside the executor, but still records the query and honours
     * the canceled flag from the base class.
     */
    public List<Entry> searchSync(String query){
        this.query = query;
        return doSearch(query, librariesUUIDs);
    }

    private List<Entry> doSearch(String query, Set<String> librariesUUIDs) {
        if (StringUtils.isEmpty(query)){
            return Collections.emptyList();
        }

        // Built once and kept, so templates or libraries added afterwards are not searched by this
        // instance.
        if (queryParser == null){
            Map<String, Float> scoringMap = getSearchFieldNamesAndScoring();
            queryParser = new MultiFieldQueryParser(scoringMap.keySet().toArray(new String[scoringMap.size()]), Search.GET.getAnalyzer(), scoringMap);
        }

        IndexSearcher searcher = null;
        try {
            log.info("Searching for '" + query + "'");
            Query q = Search.GET.createQuery(queryParser, query, librariesUUIDs);

            searcher = Search.GET.getIndexSearcher();
            TopDocs topDocs = searcher.search(q, 100);
            log.info("Number of hits: " + topDocs.scoreDocs.length);
            // search() raised the flag because a newer query arrived while this one ran, so these
            // results are dropped.
            if (isCanceled()){
                log.info("Search cancelled");
                return Collections.emptyList();
            }
            return buildSearchResult(searcher, topDocs.scoreDocs);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't perform search " + e.getMessage(), e);
        }finally {
            // Also runs when createQuery throws and searcher is still null, which release ignores.
            Search.GET.release(searcher);
        }
        return Collections.emptyList();
    }

    /**
     * The template cache is created per call and shared by all hits of this search.
     */
    private List<Entry> buildSearchResult(IndexSearcher searcher, ScoreDoc[] scoreDocs) throws IOException, ExecutionException {
        LoadingCache<String, Collection<FieldTemplate>> librariesFields = ModelUtils.createLibrariesFieldsCache();
        return Arrays.asList(scoreDocs).stream()
                .map(d -> createSearchResultItem(searcher, librariesFields, d.doc))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Reads the stored library and entry UUIDs and rebuilds the entry from the database; any
     * failure is logged and yields null, which buildSearchResult filters out.
     */
    private Entry createSearchResultItem(IndexSearcher searcher, LoadingCache<String, Collection<FieldTemplate>> librariesFields, int docId) {
        try{
            Document doc = searcher.doc(docId);
            String libUUID = doc.get("library_uuid");
            String entryUUID = doc.get("uuid");
            return Entry.create(Database.DB.entries(libUUID).get(entryUUID), librariesFields.get(libUUID), libUUID);

        }catch (Exception e){
            log.log(Level.WARNING, "Can't obtain entry from lucene doc", e);
        }
        return null;
    }

    /**
     * Keys are template UUIDs, which match the field names createDocument gives each indexed
     * field.
     */
    private Map<String, Float> getSearchFieldNamesAndScoring() {
        return Database.DB.libraries().values().stream().flatMap(l -> ModelUtils.getFields(l.getUuid()).stream())
                .filter(f -> f.getController() instanceof IIndexField)
                .collect(Collectors.toMap(FieldTemplate::getUuid, this::getFieldScore));
    }

    /**
     * Checked in order, so a template that is both title and hint gets 0.8.
     */
    private float getFieldScore(FieldTemplate t){
        if (t.isTitle()){
            return 0.8f;
        }
        if (t.isHint()){
            return 0.7f;
        }
        if (t.isStatus()){
            return 0.6f;
        }
        return 0.5f;
    }
}
