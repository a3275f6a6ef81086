/*
 * Turns an entry field into an unstored, analyzed Lucene text field named by its template's UUID,
 * holding the accent-stripped raw value, or an empty string when that value is null.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

public interface IIndexField {
    default IndexableField getIndex(EntryField field){
        final String indexValue = getIndexValue(field);
        return new TextField(field.getTemplate().getUuid(), indexValue!= null ? indexValue : "", Field.Store.NO);
    }
    default String getIndexValue(EntryField field) {
        return StringUtils.stripAccents(field.getTemplate().getController().getRawStringValue(field));
    }
}
