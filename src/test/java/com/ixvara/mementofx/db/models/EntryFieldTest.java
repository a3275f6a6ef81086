/*
 * Round-trips a string field through its database model. The test builds a field from a template
 * with number 3 and string content, makes the model, and checks that the model carries that number
 * and that a field rebuilt from it reads the same string.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EntryFieldTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    /**
     * A field made from a template and content yields the model the database stores.
     */
    @Test
    void fieldMadeFromContentYieldsItsModel() {
        FieldTemplate title = MementoTestSupport.template("lib", "Title", "ft_string", 3);
        FieldContent content = new FieldContent();
        content.setStringContent("Dune");

        FieldValueModel3 model = new EntryField(title, content).createModel();
        // The model number comes from the template's last argument, 3.
        assertEquals(3, model.mNumber);
        assertEquals("Dune", EntryField.create(title, model).getStringValue());
    }
}
