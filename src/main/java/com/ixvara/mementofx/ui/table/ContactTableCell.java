/*
 * Object-list cell for contact values, titled by the shared titled-object converter. Its creator
 * always yields null and adding objects is switched off.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.ContactFieldController;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

public class ContactTableCell<E extends Entry> extends ObjectsTableCell<E, ContactFieldController.ContactObject> {

    public ContactTableCell(IObjectOpener<E, ContactFieldController.ContactObject> objectOpener) {
        super(new TitledObjectStringConverter<>(), objectOpener, cell -> null);
    }

    @Override
    protected boolean isSupportAddObject() {
        return false;
    }
}
