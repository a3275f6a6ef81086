/*
 * Shared logic that gives grid and list cell views a row of script-action buttons for one entry
 * and runs an action when its button is pressed. Actions are fetched for the entry's library at
 * the list-item context moment, and each becomes a button. Pressing a button runs a task scoped to
 * that single entry. When the task succeeds, a change event is posted so listeners see the entry
 * as changed.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class EntriesCellBase {

    /**
     * Builds an action scope for the entry's library, with the entry as both the only selection
     * and the current entry. If the manager returns no task, nothing happens. The success handler
     * is attached before run() so that it is in place when the task finishes, and run() executes
     * the task on the calling thread.
     */
    protected void runScriptAction(Trigger action, Entry entry) {
        TriggerScriptScope scriptScope = new ActionScriptScope(Database.DB.libraries().get(entry.getLibUUID())).setSelectedEntries(
                Collections.singleton(entry)).setEntry(entry);
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t -> {
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now());
            t.run();
        });

    }

    /**
     * Nothing here clears the layout, so it must start empty. Each view calls this once on a
     * freshly loaded layout.
     */
    protected void optionScriptActions(Entry entry, HBox actionsLayout) {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(entry.getLibUUID(),
                TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, entry );
        // With no actions the whole layout is hidden; otherwise buttons are appended in the order
        // the manager returns them.
        actionsLayout.setVisible(actions.size() > 0);
        actions.forEach(a -> {
            Button actionButton = new Button();
            // An action without its own icon falls back to a default play icon, and every icon is
            // loaded at 16 px.
            actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon() != null ? a.getIcon() : "nova:video-control-play.png", 16)));
            actionButton.setTooltip(new Tooltip(a.getName()));
            actionButton.setFocusTraversable(false);
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(a, entry));
            actionsLayout.getChildren().add(actionButton);
        });
    }
}
