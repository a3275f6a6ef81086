/*
 * Implements the entry actions invoked from the UI: adding to or removing from favorites,
 * reverting to a revision, and trashing or deleting. Each list operation runs a synchronous
 * before-trigger per entry, whose false result skips only that entry. It then applies the change
 * and queues an asynchronous after-trigger with its own scope. Favorites changes end with one
 * database commit; deletion changes status per entry and may update the search index.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class EntryOperationUtils {


    /**
     * Favorites hold entry UUIDs in a set, so adding an entry already present has no further
     * effect on the set.
     */
    public static void addToFavorites(List<Entry> entries, LocalLibrary library, ObservableSet<String> favorites) {
        TriggerScriptScope triggerScope = new TriggerScriptScope(library);
        for(Entry e: entries){
            triggerScope.setEntry(e);
            // The reused scope is reset to the current entry before the ADD_FAVORITES BEFORE_SAVE
            // trigger runs.
            if(!TriggersManager.INSTANCE.event(TriggerEvents.ADD_FAVORITES, TriggerMoments.BEFORE_SAVE,
                    triggerScope.setEntry(e))){
                continue;
            }
            favorites.add(e.getUUID());

            // A fresh scope is used because the async trigger may run after the loop has moved the
            // shared scope to another entry.
            TriggersManager.INSTANCE.eventAsync(TriggerEvents.ADD_FAVORITES, TriggerMoments.AFTER_SAVE,
                    new TriggerScriptScope(library).setEntry(e));
        }
        // One commit covers the whole batch and runs even when every entry was skipped.
        Database.DB.commit();
    }

    public static void removeFromFavorites(List<Entry> entries, LocalLibrary library, ObservableSet<String> favorites) {
        TriggerScriptScope triggerScope = new TriggerScriptScope(library);
        for(Entry e: entries){
            if(!TriggersManager.INSTANCE.event(TriggerEvents.REMOVE_FAVORITES, TriggerMoments.BEFORE_SAVE,
                    triggerScope.setEntry(e))){
                continue;
            }
            favorites.remove(e.getUUID());

            TriggersManager.INSTANCE.eventAsync(TriggerEvents.REMOVE_FAVORITES, TriggerMoments.AFTER_SAVE,
                    new TriggerScriptScope(library).setEntry(e));
        }
        Database.DB.commit();
    }

    /**
     * Shows a confirmation that includes the revision time at medium date and time style. On OK,
     * it persists the revision's entry and posts a ChangeEntryEvent.
     */
    public static void revert(EntryRevision revision){
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("revision.revert"));
        alert.setContentText(String.format(CommonStrings.getString("revision.revert.confirmation"),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(revision.getTime()))));
        if(alert.showAndWait().get() == ButtonType.OK){
            revision.getEntry().persistAndPush();
            MementoApp.postEvent(new ChangeEntryEvent(revision.getEntry(), false));
        }
    }

    /**
     * Returns only the entries whose status actually changed, or an empty list if the dialog is
     * not confirmed. The single-entry message reads entries.get(0), so the list must not be empty.
     */
    public static List<Entry> delete(List<Entry> entries, LocalLibrary library, boolean forceDelete) {

        List<Entry> deletedEntries = new ArrayList<>();

        Alert alert = UIUtils.createDeleteConfirmationDialog();

        if(forceDelete) {
            alert.setContentText(entries.size() > 1 ? CommonStrings.getString("entries.delete_confirmation") :
                    String.format(CommonStrings.getString("entry.delete_confirmation"), entries.get(0).getTitle()));
        }else{
            alert.setContentText(entries.size() > 1 ? CommonStrings.getString("entries.move_to_trash_confirmation") :
                    String.format(CommonStrings.getString("entry.move_to_trash_confirmation"), entries.get(0).getTitle()));
        }

        if(alert.showAndWait().get() == ButtonType.OK){
            TriggerScriptScope triggerScope = new TriggerScriptScope(library);
            for(Entry e: entries){
                triggerScope.setEntry(e);
                // status 0: active, 1: in trash, 2: being deleted
                if(e.getStatus() == EntryModel3.STATUS_NORMAL){
                    if(!TriggersManager.INSTANCE.event(TriggerEvents.DELETE_ENTRY, TriggerMoments.BEFORE_DELETE, triggerScope)){
                        continue;
                    }
                }
                // Active entries move to trash; any other status moves to deleted. forceDelete
                // does not change this transition.
                e.changeStatus(e.getStatus() == EntryModel3.STATUS_NORMAL ? EntryModel3.STATUS_TRASH : EntryModel3.STATUS_DELETED);
                deletedEntries.add(e);

                // AFTER_DELETE fires only for entries just moved to the trash.
                if(e.getStatus() == EntryModel3.STATUS_TRASH){
                    TriggersManager.INSTANCE.eventAsync(TriggerEvents.DELETE_ENTRY, TriggerMoments.AFTER_DELETE,
                            new TriggerScriptScope(library).setEntry(e));
                }
            }

            // forceDelete affects only the dialog text and the removal from the search index.
            if(forceDelete) {
                Search.GET.delete(deletedEntries);
            }
        }
        return deletedEntries;
    }
}
