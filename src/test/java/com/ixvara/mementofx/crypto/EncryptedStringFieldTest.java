/*
 * Checks that a string field saved while the library has an encryptor is stored encrypted and
 * reads back only with the same password. openWithPassword removes any existing encryptor, gives
 * the library a key made from the password, and registers a new encryptor. The test writes one
 * entry before any key is set and one after, rebuilds the second entry from its stored model, and
 * then switches the password.
 */
package com.ixvara.mementofx.crypto;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class EncryptedStringFieldTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * The library's key comes with its model, as PullModelService takes it.
     */
    private static void openWithPassword(LocalLibrary library, String password) {
        // The existing encryptor is removed before the new key is set, so calling this a second
        // time with another password replaces what the first call set up.
        LibraryCryptManager.INSTANCE.removeEncryptor(library.getUuid());
        library.setLibKey(LibraryKeyItem.create(password));
        LibraryCryptManager.INSTANCE.setEncryptor(library);
    }

    @Test
    void encryptedFieldReadsBackWithTheLibraryPasswordOnly() {
        LocalLibrary library = MementoTestSupport.library();
        List<FieldTemplate> fields = Collections.singletonList(MementoTestSupport.template(library.getUuid(), "PIN", "ft_string", 0));
        FieldTemplate pin = fields.get(0);
        Entry plain = Entry.createEmpty(fields, library.getUuid());
        // This content is written straight into the field before any key exists.
        plain.getField(pin.getUuid()).getContent().setStringContent("kept before encryption");
        openWithPassword(library, "library password");

        Entry entry = Entry.createEmpty(fields, library.getUuid());
        EntryField field = entry.getField(pin.getUuid());
        // The value goes through the field controller's card-edit save, the path that applies the
        // library's encryptor.
        pin.getController().saveCardEdit(new TextField("1234 5678"), field);
        // The stored content does not contain the typed digits.
        assertFalse(field.getContent().getStringContent().contains("1234"));
        // Read back from the model the database stores.
        EntryField stored = Entry.create(entry.createModel(), fields, library.getUuid()).getField(pin.getUuid());
        // A field rebuilt from the stored model with the right password reads back the typed text.
        assertEquals("1234 5678", stored.getStringValue());
        // An entry written before the key was set still reads as plain text.
        assertEquals("kept before encryption", plain.getField(pin.getUuid()).getStringValue());

        openWithPassword(library, "wrong password");
        // With a different password, the same stored field no longer reads back as the typed
        // value.
        assertNotEquals("1234 5678", stored.getStringValue());
    }
}
