/*
 * Checks how three field types turn an entry's value into saved or exported text: the card editor
 * of a text field, the exporter of a file field and the exporter of a relation field. Each test
 * makes a template through MementoTestSupport, creates a default EntryField from it and calls the
 * template's controller directly. The test environment is started once, before all tests.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FieldValuesTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The tests in this document that build JavaFX controls pass true here, and those that
        // don't pass false.
        MementoTestSupport.start(true);
    }

    /**
     * A text field given no value is saved as empty text.
     */
    @Test
    void textFieldGivenNoValueSavesEmptyText() {
        FieldTemplate name = MementoTestSupport.template("lib", "Name", "ft_string", 0);
        EntryField field = EntryField.createDefault(name);
        TextField text = new TextField("old name");

        // A null value must clear the "old name" the editor started with, because saving reads the
        // editor's text back into the field.
        name.getController().setCardEditValue(field, text, null);
        name.getController().saveCardEdit(text, field);
        assertEquals("", field.getContent().getStringContent());
    }

    /**
     * A file field holding an existing local file exports that file's URI.
     */
    @Test
    void fileFieldExportsItsExistingLocalFile() throws Exception {
        File file = new File(SystemUtils.getAppDir(), "notes.txt");
        // The file must really exist, because this test is about a field that holds an existing
        // local file.
        Files.writeString(file.toPath(), "notes");
        FieldTemplate files = MementoTestSupport.template("lib", "Files", "ft_file", 0);
        EntryField field = EntryField.createDefault(files);
        field.getContent().setStringContent(file.toURI().toString());

        // The exporter gets null as its second argument, and its text must equal the stored URI
        // string exactly.
        assertEquals(file.toURI().toString(), files.getController().getInnerExporter().format(field, null));
    }

    /**
     * A relation with no linked entries exports as empty text.
     */
    @Test
    void emptyRelationExportsEmptyText() {
        FieldTemplate related = MementoTestSupport.template("lib", "Related", "ft_lib_entry", 0);
        EntryField field = EntryField.createDefault(related);

        // A default relation field has no linked entries, so the exporter must give empty text and
        // not null.
        assertEquals("", related.getController().getInnerExporter().format(field, null));
    }
}
