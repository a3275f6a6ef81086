/*
 * Opens a window for editing several entries at once. The shared edit form is built around an
 * empty entry made from the given field templates, and the real entry list goes to the controller.
 * While the window is open it listens on the app event bus for autofill events. It subscribes at
 * the end of the constructor and unsubscribes when the window hides. Autofill applies to the first
 * entry of the list.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.BulkEditEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class BulkEditEntriesStage extends Stage implements IEditEntryLayoutBuilderStage {
  private final EntryLayoutBuilder entryLayoutBuilder;
  private List<Entry> entries;

  public BulkEditEntriesStage(LocalLibrary lib, List<Entry> entries, Collection<FieldTemplate> fields) {
    this.entries = entries;

    // The icon comes from the library record looked up in the database by the passed library's
    // UUID, not from the passed object, and is loaded at size 48.
    this.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(lib.getUuid()), 48));
    // The title gets the entry count in parentheses, and the count text uses the plural form
    // chosen for the list size.
    setTitle(CommonStrings.getString("bulk.edit.title")+" ( "+ TextUtils.plural("entries.count", entries.size())+" )");

    FXMLLoaderHelper<BulkEditEntriesController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml", new BulkEditEntriesController(entries));
    BulkEditEntriesController controller = loaderHelper.getController();
    // The form is bound to a blank entry built from the templates, so no single entry's values are
    // shown at the start.
    this.entryLayoutBuilder = controller.init(lib, Entry.createEmpty(fields, lib.getUuid()));

    new EntrySceneBuilder(lib, "edit_item_window").build(this, loaderHelper.getLayout());

    // Subscribing after the layout builder is assigned means an autofill event handled here finds
    // the builder already set.
    MementoApp.app.getEventBus().subscribe(this);
    setOnHiding(event -> MementoApp.app.getEventBus().unsubscribe(this));
  }

  @Handler
  public void onAutoFillEvent(AutoFillEvent event) {
    try {
      // With an empty list, get(0) throws, and the catch below turns that into a logged warning.
      autofill(event, entries.get(0));
    } catch (Exception e) {
      log.log(Level.WARNING, "Can't autofill from source", e);
    }
  }

  @Override
  public EntryLayoutBuilder getEntryLayoutBuilder() {
    return this.entryLayoutBuilder;
  }
}
