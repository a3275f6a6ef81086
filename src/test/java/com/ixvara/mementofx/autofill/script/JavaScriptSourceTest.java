package com.ixvara.mementofx.autofill.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.autofill.AutofillTestSupport;
import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaScriptSourceTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * The script answers the typed text with its results and a function for one result's
     * details; picking a result fills the mapped fields from both.
     */
    @Test
    void fillFromScriptResultAndDetails() throws Throwable {
        // As the add-source dialog makes the data source trigger and the script editor fills it.
        Trigger trigger = new Gson().fromJson(new JavaScriptSource().getDataSourceConfigBuilder().getOptionsJson(null), Trigger.class);
        // The details function receives the picked result's id. With id '42', pages is the string
        // '442', which the ft_int Pages field reads as 442.
        trigger.setScript("result([{id: '42', title: 'Dune', desc: 'Found by ' + query}],"
                + " function(id) { return {pages: '4' + id}; });");
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = JavaScriptSource.CODE;
        // The whole trigger, script included, is stored as the rules' options JSON.
        rules.setOptionsJson(new Gson().toJson(trigger));
        // desc comes from the result object and pages from the details function. Both are named by
        // "java_script." plus the property name.
        rules.addAutoFillField("java_script.desc", 1);
        rules.addAutoFillField("java_script.pages", 2);
        AutofillTestSupport form = new AutofillTestSupport(rules, "Note", "ft_string", "Pages", "ft_int");

        List<SourceProduct> found = form.search("dun");
        assertEquals("Dune", found.get(0).getTitle());

        Entry entry = form.pick(found.get(0));
        // query is the text typed into search, "dun".
        assertEquals("Found by dun", entry.getField(1).getStringValue());
        assertEquals(442, entry.getField(2).getContent().getIntContent());
    }
}
