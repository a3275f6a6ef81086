/*
 * A single-method callback that is given one entry field to save.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.mementofx.db.models.EntryField;

public interface IScriptEntryFieldSaver {
  void save(EntryField field);
}
