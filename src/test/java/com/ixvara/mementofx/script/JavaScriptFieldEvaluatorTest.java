/*
 * Checks that a script field computes its value from the entry's other fields when the entry is
 * calculated. The expression is stored as CalcOptions JSON in the script template's content, and
 * Entry.calc evaluates it into the field.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaScriptFieldEvaluatorTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    @Test
    void javaScriptFieldComputesItsValue() {
        String libUUID = UUID.randomUUID().toString();
        FieldTemplate name = MementoTestSupport.template(libUUID, "Name", "ft_string", 0);
        FieldTemplate greeting = MementoTestSupport.template(libUUID, "Greeting", "ft_script", 1);
        // The expression reads Name twice, once as field('Name') and once as
        // entry().field('Name').length. With Ann this gives 'Hello ' + 'Ann' + ' ' + 3.
        greeting.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions()
                .setExpression("'Hello ' + field('Name') + ' ' + entry().field('Name').length")));
        Entry entry = Entry.createEmpty(Arrays.asList(name, greeting), libUUID);
        entry.getFieldByName("Name").getContent().setStringContent("Ann");

        // calc must run after Name is set, because the script reads it.
        entry.calc();

        assertEquals("Hello Ann 3", entry.getFieldByName("Greeting").getStringValue());
    }
}
