/*
 * Checks how an entry's edit history becomes a list of revisions. History records are put straight
 * into the library's history map from Database.DB. LibrariesHistoryCache picks out the records of
 * one entry, and EntryRevision.create combines them with the entry's current values to rebuild
 * each revision's values, author and changed fields.
 */
package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntryRevisionTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
        // The history cache is initialised once, after the environment is up and before any entry
        // history is read.
        LibrariesHistoryCache.GET.init();
    }

    /**
     * Time is the id times 1000, so a higher id is a later edit. The first argument of each
     * FieldValueModel3 matches the position given to the template, 0 for Name and 1 for Price, and
     * the second is that field's JSON content.
     */
    private static EntryHistoryModel3 record(long id, String entryUUID, String author, FieldValueModel3... values) {
        EntryHistoryModel3 record = new EntryHistoryModel3();
        record.id = id;
        record.time = id * 1000;
        record.entryId = entryUUID;
        record.author = author;
        record.fields.addAll(Arrays.asList(values));
        return record;
    }

    @Test
    void entryEditedTwiceShowsTwoRevisions() {
        String libUUID = MementoTestSupport.library().getUuid();
        FieldTemplate name = MementoTestSupport.template(libUUID, "Name", "ft_string", 0);
        FieldTemplate price = MementoTestSupport.template(libUUID, "Price", "ft_real", 1);
        Entry entry = Entry.createEmpty(Arrays.asList(name, price), libUUID);
        entry.getField(name.getUuid()).getContent().setStringContent("Tea");
        entry.getField(price.getUuid()).getContent().setRealContent(5.0);
        // The server's records of both edits, and of another entry, as UpdateHistoryService keeps them.
        Map<Long, EntryHistoryModel3> history = Database.DB.getLibraryHistory(libUUID);
        history.put(1L, record(1, entry.getUUID(), "ann", new FieldValueModel3(0, "{\"s\":\"Coffee\"}"), new FieldValueModel3(1, "{\"r\":5.0}")));
        history.put(2L, record(2, entry.getUUID(), "bob", new FieldValueModel3(0, "{\"s\":\"Tea\"}")));
        // This record belongs to a different entry, so it must not show up among this entry's
        // revisions.
        history.put(3L, record(3, "another entry", "bob", new FieldValueModel3(0, "{\"s\":\"Milk\"}")));

        List<EntryRevision> revisions = EntryRevision.create(entry, LibrariesHistoryCache.GET.getEntryHistory(entry));

        // Two records of this entry give two revisions, newest first: record 2, then record 1.
        assertEquals(2, revisions.size());
        EntryRevision edit = revisions.get(0);
        assertTrue(edit.isCurrent());
        assertEquals("bob", edit.getAuthor());
        // Record 2 holds only Name, so Name is the only changed field of the newest revision.
        assertEquals(Collections.singletonList(name), edit.getChangedFields().stream().map(EntryField::getTemplate).toList());
        assertEquals("Tea", edit.getEntry().getField(name.getUuid()).getStringValue());
        // Price keeps the entry's current 5.0, which is shown as 5.
        assertEquals("5", edit.getEntry().getField(price.getUuid()).getStringValue());
        EntryRevision origin = revisions.get(1);
        assertTrue(origin.isOrigin());
        assertEquals("ann", origin.getAuthor());
        // The origin revision takes the first record's values, so its Name is Coffee and not the
        // current Tea.
        assertEquals("Coffee", origin.getEntry().getField(name.getUuid()).getStringValue());
    }
}
