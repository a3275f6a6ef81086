/*
 * Opens the edit form for one entry, whether new or already stored. The constructor recalculates
 * the entry and fires the library's open-form trigger as either a create or a modify event. It
 * then loads the form through its controller and subscribes to the app event bus. On hiding, it
 * unsubscribes and drops the controller. The close dialog later reuses that controller to save.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditEntryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class EditEntryStage extends EntryStageBase implements IEditEntryLayoutBuilderStage {
  private EntryLayoutBuilder entryLayoutBuilder;
  private Entry entry;
  private EditEntryController controller;

  public EditEntryStage(LocalLibrary lib, Entry entry) {
    super(lib, entry);
    this.entry = entry;
    // calc runs before the trigger and the form are built, so both see the entry as it stands
    // after it.
    entry.calc();

    // An entry counts as new when its UUID is not a key in the library's stored entries. This flag
    // picks the trigger event and is also passed to the controller.
    boolean newEntry = !Database.DB.entries(lib.getUuid()).containsKey(entry.getUUID());

    // The trigger's boolean result is not checked here, so the form opens whatever the trigger
    // returns.
    TriggersManager.INSTANCE.event(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY,
        TriggerMoments.OPEN_FORM,
        new TriggerScriptScope(lib).setEntry(entry, false));

    FXMLLoaderHelper<EditEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml", new EditEntryController());
    controller = loaderHelper.getController();
    entryLayoutBuilder = controller.init(lib, entry, newEntry);
    new EntrySceneBuilder(lib, "edit_item_window").build(this, loaderHelper.getLayout());

    MementoApp.app.getEventBus().subscribe(this);
    // Hiding undoes the bus subscription made above and releases the controller reference.
    setOnHiding(event -> {
      MementoApp.app.getEventBus().unsubscribe(this);
      controller = null;
    });
  }

  @Handler
  public void onAutoFillEvent(AutoFillEvent event) {
    autofill(event, entry);
  }

  @Override
  public EntryLayoutBuilder getEntryLayoutBuilder() {
    return this.entryLayoutBuilder;
  }

  /**
   * Brings the window to the front and asks whether to save. The NO button closes without saving.
   * The YES button calls the controller's save handler with a null event. If the dialog is
   * dismissed with no button, the window stays as it is.
   */
  public void showCloseNotificationDialog() {
    toFront();

    String title = entry.getTitle();
    // A null or empty title becomes the "untitled" string, which is used both as the dialog header
    // and in its message.
    if (StringUtils.isEmpty(title)) {
      title = CommonStrings.getString("untitled");
    }

    Alert alert = UIUtils.<Alert> createThemedDialog(Alert.AlertType.CONFIRMATION, title);
    alert.getButtonTypes().setAll(
        new ButtonType(CommonStrings.getString("save"), ButtonBar.ButtonData.YES),
        new ButtonType(CommonStrings.getString("dont_save"), ButtonBar.ButtonData.NO));

    alert.setContentText(String.format(CommonStrings.getString("close_edit_entry_dialog"), title));
    alert.showAndWait().ifPresent(b -> {
      if (b.getButtonData() == ButtonBar.ButtonData.NO) {
        close();
      } else if (b.getButtonData() == ButtonBar.ButtonData.YES) {
        controller.onClickSave(null);
      }
    });
  }

  public Entry getEntry() {
    return entry;
  }
}
