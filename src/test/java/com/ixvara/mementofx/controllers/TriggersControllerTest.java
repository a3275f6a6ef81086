/*
 * Drives the library triggers dialog on the FX thread and checks what Apply stores. The first test
 * adds one trigger and reads the library's stored trigger JSON back. The second adds a trigger, an
 * action and a shared script, each with its own script text, ticks one permission, applies, and
 * reopens the dialog to read them back. It then checks the permissions manager. describe turns a
 * list of triggers into one string that a single assertion can compare.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.MementoTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggersControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    @Test
    void addedTriggerIsSavedInLibrary() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        onFx(() -> {
            LibraryTriggersDialog dialog = new LibraryTriggersDialog(library);
            TriggersController controller = dialog.getController();
            // Event and moment are left untouched here, so the expected string shows the defaults
            // a new trigger gets: CREATE_ENTRY and OPEN_FORM.
            controller.onAddTriggerButton(null);
            controller.triggerName.setText("Greeting");
            controller.script.replaceText("message('hi')");
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
        });

        // The library is read back from the database, so this checks what Apply saved, not the
        // dialog's own state.
        assertEquals("Greeting CREATE_ENTRY OPEN_FORM message('hi')",
                describe(Trigger.fromJson(Database.DB.libraries().get(library.getUuid()).getOptions().mTriggers)));
    }

    /**
     * Each trigger becomes its name, event, moment and script separated by spaces, and triggers
     * are joined by ", ". For example, one trigger gives "Greeting CREATE_ENTRY OPEN_FORM
     * message('hi')".
     */
    private static String describe(List<Trigger> triggers) {
        return triggers.stream().map(t -> t.getName() + " " + t.getEvent() + " " + t.getMoment() + " " + t.getScript())
                .collect(Collectors.joining(", "));
    }

    @Test
    void eachScriptKeepsItsOwnEditsAndPermissionsAreSaved() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        String[] reopened = new String[1];
        onFx(() -> {
            LibraryTriggersDialog dialog = new LibraryTriggersDialog(library);
            TriggersController controller = dialog.getController();
            controller.onAddTriggerButton(null);
            controller.triggerAction.getSelectionModel().select(TriggerEvents.MODIFY_ENTRY);
            controller.triggerMoment.getSelectionModel().select(TriggerMoments.AFTER_SAVE);
            // The script editor edits the item most recently added, so a, b and c each land on a
            // different item; the expected string shows that none overwrote another.
            controller.script.replaceText("a");
            controller.onAddActionButton(null);
            controller.script.replaceText("b");
            controller.onAddCommonButton(null);
            controller.script.replaceText("c");
            ((CheckBoxTreeItem<?>) controller.permissionsTree.getRoot().getChildren().get(3)).setSelected(true);
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
            // The dialog is reopened in the same FX task after Apply, so the triggers it lists
            // come from what was saved.
            reopened[0] = describe(new LibraryTriggersDialog(library).getController().getTriggers());
        });

        // Names are numbered separately for each kind, and actions and shared scripts take ACTION
        // or COMMON with LIBRARY_CONTEXT in place of a chosen event and moment.
        assertEquals("Trigger 1 MODIFY_ENTRY AFTER_SAVE a, Action 1 ACTION LIBRARY_CONTEXT b, Shared 1 COMMON LIBRARY_CONTEXT c", reopened[0]);
        // The tree child ticked at index 3 must come back from the permissions manager as the
        // network permission.
        assertTrue(TriggersManager.INSTANCE.getPermissions(library.getUuid()).isNetwork());
    }
}
