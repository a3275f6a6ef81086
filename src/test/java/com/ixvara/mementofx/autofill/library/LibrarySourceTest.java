package com.ixvara.mementofx.autofill.library;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.autofill.AutofillTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.search.Search;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LibrarySourceTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * Typing the start of a title lists that entry of the other library; picking it copies the
     * mapped fields: a number into a number field, a text into a text field.
     */
    @Test
    void fillFromEntryOfAnotherLibrary() throws Throwable {
        LocalLibrary films = MementoTestSupport.library();
        FieldTemplate title = MementoTestSupport.template(films.getUuid(), "Title", "ft_string", 0);
        // The suggestion's title asserted below is taken from this field: "Solaris".
        title.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate year = MementoTestSupport.template(films.getUuid(), "Year", "ft_int", 1);
        MementoTestSupport.storeFields(title, year);
        // As Save in the edit window stores and indexes the entry.
        Entry film = Entry.createEmpty(ModelUtils.getFields(films.getUuid()), films.getUuid());
        film.getField(0).getContent().setStringContent("Solaris");
        film.getField(1).getContent().setIntContent(1972);
        film.persist();
        // The lower-case prefix "sol" below must find this entry.
        Search.GET.index(films.getUuid(), film);

        // As the add-source dialog stores the chosen library.
        LibraryRulesJsonOptions options = new LibraryRulesJsonOptions();
        options.sourceLibUUID = films.getUuid();
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = LibrarySource.CODE;
        rules.setOptionsJson(new Gson().toJson(options));
        // The mapping is crossed. Source Year (field 1) fills Released (1), and source Title
        // (field 0) fills Original title (2). Keys are "library." plus the source field's uuid.
        rules.addAutoFillField("library." + year.getUuid(), 1);
        rules.addAutoFillField("library." + title.getUuid(), 2);
        AutofillTestSupport form = new AutofillTestSupport(rules, "Released", "ft_int", "Original title", "ft_string");

        List<SourceProduct> found = form.search("sol");
        assertEquals("Solaris", found.get(0).getTitle());

        Entry entry = form.pick(found.get(0));
        // The number arrives as the int 1972, not as text.
        assertEquals(1972, entry.getField(1).getContent().getIntContent());
        assertEquals("Solaris", entry.getField(2).getStringValue());
    }
}
