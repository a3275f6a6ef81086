/*
 * Shows one entry read-only. It builds a layout builder with the view field builder, loads the
 * view layout, and hands the library, entry and builder to the controller. It then builds the
 * scene and keeps the controller subscribed to the app event bus until the window hides.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ViewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class ViewEntryStage extends EntryStageBase {
  private ViewEntryStageController controller;
  private EntryLayoutBuilder entryLayoutBuilder;
  private Entry entry;

  public ViewEntryStage(LocalLibrary lib, Entry entry) {
    super(lib, entry);
    this.entry = entry;

    // This repeats the icon the base constructor already set, with the same library lookup and
    // size.
    getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(lib.getUuid()), 48));

    entryLayoutBuilder = new EntryLayoutBuilder(lib, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null, "view_entry_layout_type");
    FXMLLoaderHelper<ViewEntryStageController> loader = new FXMLLoaderHelper<>("/views/view_entry_stage.fxml");
    loader.getController().init(lib, entry, entryLayoutBuilder);

    controller = loader.getController();

    new EntrySceneBuilder(lib, "view_item_window").build(this, loader.getLayout());
    // Here the controller, not the stage, is the bus listener, and on hiding that same object is
    // unsubscribed before the field is cleared.
    MementoApp.app.getEventBus().subscribe(controller);

    setOnHiding(event -> {
      MementoApp.app.getEventBus().unsubscribe(controller);
      controller = null;
    });
  }

  public EntryLayoutBuilder getEntryLayoutBuilder() {
    return entryLayoutBuilder;
  }
}
