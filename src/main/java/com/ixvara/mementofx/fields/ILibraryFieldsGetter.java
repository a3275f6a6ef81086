/*
 * Gives access to a list of field templates and a library, plus a flag telling whether the fields
 * are the library's.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;

public interface ILibraryFieldsGetter {
    boolean isLibraryFields();
    List<FieldTemplate> getFields();
    LocalLibrary getLibrary();
}
