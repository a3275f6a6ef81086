/*
 * Holds one process-wide Lucene index in the index9 folder of the app directory, with a writer and
 * a searcher manager built on it; methods that use the writer need init to have run. Writes delete
 * an entry's old document by its uuid term and add the new one, then commit and refresh the
 * searcher manager so searchers acquired afterwards see the change. Each document stores uuid,
 * library_uuid and title as exact-match fields, plus one analyzed field per visible, non-empty
 * indexable field, named by template UUID. Queries are parsed from escaped user text with a
 * trailing wildcard and can be limited to a set of libraries.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

public enum Search {
    GET;

    private FSDirectory indexDir;
    private Analyzer analyzer;

    private IndexWriter indexWriter;
    private SearcherManager searcherManager;

    public void init(){
        try{
            // Lifts the per-query clause limit so queries with many clauses, such as a filter over
            // many libraries, are not rejected.
            BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);

            indexDir = FSDirectory.open(Paths.get(new File(SystemUtils.getAppDir(), "index9").getPath()));
            analyzer = new StandardAnalyzer();

            IndexWriterConfig config = new IndexWriterConfig(analyzer);
            indexWriter = new IndexWriter(indexDir, config);
            // A near-real-time searcher manager on the writer that applies pending deletes when it
            // reopens; null selects the default searcher factory.
            searcherManager = new SearcherManager(indexWriter, true, true, null);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the searcher manager before the writer it was built on and clears both, so a second
     * call does nothing until init runs again.
     */
    public synchronized void close() {
        try{
            if(searcherManager != null){
                searcherManager.close();
            }
            if (indexWriter != null){
                indexWriter.close();
            }
            searcherManager = null;
            indexWriter = null;
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public void deleteAll(){
        try {
            indexWriter.deleteAll();
            indexWriter.commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public Analyzer getAnalyzer(){
        return analyzer;
    }

    /**
     * Each searcher acquired here must be handed back through release, or the manager keeps its
     * reader open.
     */
    public IndexSearcher getIndexSearcher() {
        try {
            return searcherManager.acquire();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Null is ignored, so callers can release in a finally block even when acquire was never
     * reached.
     */
    public void release(IndexSearcher searcher){
        try{
            if (searcher != null){
                searcherManager.release(searcher);
            }
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * The text is escaped so Lucene syntax characters match literally, then normalized. Example:
     * with libraries {A, B}, 'cat' becomes the parsed 'cat*' as a required clause plus a
     * non-scoring filter that library_uuid is A or B. A null set searches all libraries.
     */
    public Query createQuery(QueryParserBase queryParser, String queryString, Set<String> librariesUUIDs) throws ParseException {
        Query q = queryParser.parse(normalizeQueryString(QueryParser.escape(queryString)));
        if (librariesUUIDs != null) {
            BooleanQuery.Builder libraryQuery = new BooleanQuery.Builder();
            librariesUUIDs.forEach(l -> libraryQuery.add(new TermQuery(new Term("library_uuid", l)), BooleanClause.Occur.SHOULD));
            libraryQuery.setMinimumNumberShouldMatch(1);

            BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
            finalQuery.add(q, BooleanClause.Occur.MUST);
            finalQuery.add(libraryQuery.build(), BooleanClause.Occur.FILTER);
            q = finalQuery.build();
        }
        return q;
    }

    /**
     * Removes characters in the Unicode other category (control, format and similar), then appends
     * * for prefix matching unless the text ends in *, a space or a quote: 'cat' becomes 'cat*',
     * while 'cat ' is unchanged.
     */
    private String normalizeQueryString(String query) {
        query = query.replaceAll("\\p{C}", "");

        StringBuilder queryBuilder = new StringBuilder(query);
        if (!(query.endsWith("*") || query.endsWith(" ") || query.endsWith("\""))) {
            queryBuilder.append("*");
        }
        if (query.startsWith("\"") && !query.endsWith("\"")) {
            queryBuilder.deleteCharAt(0);
        }
        return queryBuilder.toString();
    }

    /**
     * Loads the library's field templates once for the whole batch, and one commit follows it, so
     * an IOException midway leaves the earlier changes uncommitted.
     */
    public void index(String libUUID, Collection<EntryModel3> entries){
        Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
        try{
            for(EntryModel3 e:entries){
                indexModel(libUUID, fields, e);
            }
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    private void indexModel(String libUUID, Collection<FieldTemplate> fields, EntryModel3 entry) throws IOException{
        // Deleting first means reindexing an entry replaces its document instead of duplicating
        // it, and a deleted entry only loses its old document.
        indexWriter.deleteDocuments(new Term("uuid", entry.getUUID()));
        if (entry.getStatus() != EntryModel3.STATUS_DELETED){
            indexWriter.addDocument(createDocument(libUUID, Entry.create(entry, fields, libUUID), new LibraryAccessManager(libUUID)));
        }
    }

    public void deleteLibrary(String libUUID) {
        try{
            indexWriter.deleteDocuments(new Term("library_uuid", libUUID));
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * The document is built before the delete, so an exception in createDocument leaves the old
     * document in place.
     */
    public void index(String libUUID, Entry entry) {
        try {
            Document doc = createDocument(libUUID, entry, new LibraryAccessManager(libUUID));
            indexWriter.deleteDocuments(new Term("uuid", entry.getUUID()));
            indexWriter.addDocument(doc);
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds without deleting by uuid, so the entries must not already be indexed or each gets a
     * second document; one access manager serves the whole batch.
     */
    public void batchIndex(String libUUID, Collection<Entry> entries){
        LibraryAccessManager lam = new LibraryAccessManager(libUUID);
        try {
            for(Entry e:entries){
                indexWriter.addDocument(createDocument(libUUID, e, lam));
            }
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * All uuid terms go into a single delete call followed by one commit.
     */
    public void delete(List<Entry> entries) {
        try {
            indexWriter.deleteDocuments(entries.stream().map(e -> new Term("uuid", e.getUUID())).toArray(Term[]::new));
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * maybeRefresh returns at once if another thread is refreshing, so a concurrent search can
     * briefly see the previous view.
     */
    private void commit() throws IOException{
        indexWriter.commit();
        searcherManager.maybeRefresh();
    }

    /**
     * uuid, library_uuid and title are stored, unanalyzed StringFields, so matching them needs the
     * exact value; TitleSearcher depends on this for __title__.
     */
    private Document createDocument(String libUUID, Entry entry, LibraryAccessManager lam){
        Document doc = new Document();
        doc.add(new StringField("uuid", entry.getUUID(), Field.Store.YES));
        doc.add(new StringField("library_uuid", libUUID, Field.Store.YES));
        doc.add(new StringField("__title__", entry.getTitle(), Field.Store.YES));

        entry.getFields().stream()
                .filter(f -> f.getTemplate().getController() instanceof IIndexField)
                .filter(f -> !f.isEmptyValue())
                .filter(lam::isFieldVisible) //do not index invisible fields
                .forEach(f -> {
                    doc.add(((IIndexField)f.getTemplate().getController()).getIndex(f));
                });
        return doc;
    }
}
