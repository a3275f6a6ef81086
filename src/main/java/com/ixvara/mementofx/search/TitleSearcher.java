/*
 * Finds the entry in one library whose title equals a given string exactly, by requiring both the
 * unanalyzed __title__ term and the library_uuid term. The library's field templates are loaded
 * once in the constructor and reused to rebuild the matched entry from the database. Only the top
 * hit is used, and no hit or an IOException gives null.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class TitleSearcher {

    private String libUUID;
    private Collection<FieldTemplate> templates;

    public TitleSearcher(String libUUID){
        this.libUUID = libUUID;
        templates = ModelUtils.getFields(libUUID);
    }

    public Entry find(String title) {
        Query q = createQuery(title);
        IndexSearcher searcher = null;
        try {
            searcher = Search.GET.getIndexSearcher();
            // When several entries in the library share the title, only one of them is returned.
            TopDocs topDocs = searcher.search(q, 1);
            return topDocs.scoreDocs.length > 0 ? createSearchResultItem(searcher, topDocs.scoreDocs[0].doc) : null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Search.GET.release(searcher);
        }
        return null;
    }

    private Entry createSearchResultItem(IndexSearcher searcher, int docId) throws IOException{
        Document doc = searcher.doc(docId);
        return Entry.create(Database.DB.entries(libUUID).get(doc.get("uuid")), templates, libUUID);
    }

    private Query createQuery(String title){
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        finalQuery.add(new TermQuery(new Term("__title__", title)), BooleanClause.Occur.MUST);
        finalQuery.add(new TermQuery(new Term("library_uuid", libUUID)), BooleanClause.Occur.MUST);
        return finalQuery.build();
    }
}
