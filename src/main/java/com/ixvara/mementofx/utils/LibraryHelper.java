/*
 * Finds the library that owns a field template, by looking up the template's library UUID in the
 * database's libraries.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

public class LibraryHelper {

    public static LocalLibrary getLocalLibrary(FieldTemplate fieldTemplate) {
        return Database.DB.libraries().get(fieldTemplate.getLibUUID());
    }
}
