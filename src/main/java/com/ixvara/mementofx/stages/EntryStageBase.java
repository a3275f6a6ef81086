/*
 * A base window for a single entry: its icon is the library's icon at size 48, looked up in the
 * database by the library UUID, and its title is the entry's title.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import javafx.stage.Stage;

public class EntryStageBase extends Stage {
  public EntryStageBase(LocalLibrary lib, Entry entry) {
    getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(lib.getUuid()), 48));
    setTitle(entry.getTitle());
  }
}
