/*
 * Recomputes an entry's calculated fields in a JavaFX background service while the entry is being
 * edited. The service works on its own copy of the entry, and edits from the form are written into
 * that copy. Each change calls restart(), which cancels any running calculation and starts a new
 * one whose result is the updated copy.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;

public class EditEntryCalcService extends Service<Entry> {

    private Entry entry;
    private ScriptHelper scriptHelper;

    public EditEntryCalcService(Entry entry, ScriptHelper scriptHelper) {
        this.scriptHelper = scriptHelper;
        this.entry = entry.copy(entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()), entry.getUUID());
    }

    public void onChangeField(Node editNode, String fieldId) {
        EntryField field = entry.getField(fieldId);
        if (field != null) {
            field.getController().saveCardEdit(editNode, field);
            restart();
        }
    }

    @Override
    protected Task<Entry> createTask() {
        return new Task<Entry>() {
            @Override
            protected Entry call() throws Exception {
                scriptHelper.calc(entry);
                return entry;
            }
        };
    }
}
