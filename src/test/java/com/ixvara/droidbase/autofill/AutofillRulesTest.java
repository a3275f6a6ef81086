package com.ixvara.droidbase.autofill;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.autofill.AutofillTestSupport;
import com.ixvara.mementofx.autofill.google.GoogleBookSource;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AutofillRulesTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The strings, database and FX toolkit, which the autofill form needs.
        MementoTestSupport.start(true);
    }

    /**
     * Each rule puts its source field's value into its library field, as that field's type takes
     * it. Rules onto the field typed in, of another source, for a value the result lacks, or onto a
     * field the library no longer has change nothing.
     */
    @Test
    void rulesPutSourceValuesIntoLibraryFields() throws Throwable {
        AutofillRules rules = new AutofillRules();
        // Only rules prefixed with this source's code apply.
        rules._sourceCode = GoogleBookSource.CODE;
        rules.addAutoFillField("google_books.Page Count", 1);
        rules.addAutoFillField("google_books.Author(s)", 2);
        // Target 0: the title rule changes nothing, and the first value stays null.
        rules.addAutoFillField("google_books.Title", 0);
        // Another source's rule onto the same field as Subtitle; it must not fill the field with
        // "Someone".
        rules.addAutoFillField("bgg.Designer", 3);
        rules.addAutoFillField("google_books.Subtitle", 3);
        // Field 9 does not exist in the library, so this rule is skipped.
        rules.addAutoFillField("google_books.Publisher", 9);
        AutofillTestSupport form = new AutofillTestSupport(rules,
                "Pages", "ft_int", "Authors", "ft_string", "Subtitle", "ft_string");
        // A search result of the source, which needs no second request.
        SourceProduct book = new SourceProduct();
        book.addValue("Title", "Dune");
        book.addValue("Page Count", "412");
        book.addValue("Author(s)", "Frank Herbert");
        // A null value counts as a value the result lacks, so the Subtitle field stays null.
        book.addValue("Subtitle", null);
        book.addValue("Designer", "Someone");
        book.addValue("Publisher", "Chilton");

        Entry entry = form.pick(book);
        // "412" lands in the ft_int Pages field as a number; Authors gets the text as is.
        assertEquals("[null, 412, Frank Herbert, null]", entry.getSortedFields().stream()
                .map(EntryField::getStringValue).collect(Collectors.toList()).toString());
    }
}
