/*
 * Edits the scripts (triggers) and script permissions of a local library. Apply and OK both run
 * saveTriggers: Apply keeps the dialog open, OK lets it close, and Cancel closes without saving.
 * Saving stores the options locally, updates the trigger manager, queues the changed options as a
 * cloud commit and starts a push.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.controllers.TriggersController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class LibraryTriggersDialog extends DialogFXMLBase<ButtonType, TriggersController> {

    public LibraryTriggersDialog(LocalLibrary library) {
        super("/views/triggers.fxml");
        setResizable(true);

        setTitle(CommonStrings.getString("library.scripts") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/source-code-32.png");
        getController().init(library);

        getDialogPane().getButtonTypes().addAll(
                ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // The action is not consumed, so the save runs and then the dialog closes as usual.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveTriggers(library));

        // The dialog's window already exists at this point, so its minimum size of 800 by 500 is
        // set before the dialog is shown.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(500);
        stage.setMinWidth(800);

        Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        // Consumed so the dialog stays open after saving.
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveTriggers(library);
            ae.consume();
        });

        UIUtils.createHelpButton(this, "adding-scripts", ButtonBar.ButtonData.LEFT);
    }

    private void saveTriggers(LocalLibrary library) {
        List<Trigger> triggers = getController().getTriggers();
        // Triggers and permissions are stored as JSON in the library options and persisted before
        // anything is sent.
        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.getOptions().mScriptsPermissions = getController().getCurrentPermissions().toJson();
        library.persist();

        // The manager receives the new permissions and its cache for this library is cleared.
        TriggersManager.INSTANCE.savePermissions(library.getUuid(), getController().getCurrentPermissions());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // The container carries only the options and the template engine version. It is queued as
        // a cloud commit before the PushModelService is started.
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer = new MementoPushCommand3.PushAttr.LibraryModelContainer(MementoAPI.TEMPLATE_ENGINE_VERSION);
        modelContainer.setOptions(library.getOptions());
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);

        new PushModelService(library).start();
        MementoApp.postEvent(new ChangeLibraryEvent(library, true));
    }
}
