/*
 * Field types whose values can be edited directly in lists save, read and build this editing per
 * template.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

public interface IFieldListEditable {
    /**
     * The three values are distinct bits, so they can be OR-ed: 1 | 4 = 5 means entry list and
     * table.
     */
    static final int OV_EDIT_ON_ENTRY_LIST = 1;
    static final int OV_EDIT_ON_VIEW_CARD = 2;
    static final int OV_EDIT_ON_TABLE = 4;

    void saveEditInList(FieldTemplate fieldTemplate, boolean isEditInList);
    boolean isEditInList(FieldTemplate fieldTemplate);
    Node createEditInList(Entry entry, EntryField entryField);
}
