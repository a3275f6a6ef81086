/*
 * Stores a text cell as a field's string content, encrypting it first when an encryptor is
 * returned for the field's library.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class StringFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        try {
            // When no encryptor is returned for the library UUID, the value is stored exactly as
            // given.
            CryptoHelper h = LibraryCryptManager.INSTANCE.getEncryptor(field.getTemplate().getLibUUID());
            field.getContent().setStringContent(h == null ? value : h.encrypt(value));
        } catch (CryptoHelperException e) {
            // Encryption failures become parse errors that name the field's template title.
            throw new FieldParseException("Can't encrypt field "+field.getTemplate().getTitle(), e);
        }
    }
}
