/*
 * Lets an object that holds entry fields return one by its integer field id.
 */
package com.ixvara.mementofx.db.models;

public interface IEntryFieldsHost {
    EntryField getField(int fieldId);
}
