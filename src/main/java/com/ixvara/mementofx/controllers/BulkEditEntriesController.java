/*
 * Edit form that applies one set of field edits to several entries. The layout is built in bulk
 * mode with unique fields left out, and Save is never disabled. onClickSave copies each field
 * marked for bulk editing into every entry and persists it. It then indexes the entries for search
 * unless the library is encrypted, starts a push of the library's entries, closes the form and
 * posts a library refresh event.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.scene.Node;

import org.jetbrains.annotations.NotNull;

public class BulkEditEntriesController extends EditEntryControllerBase {

    /**
     * The list given to the constructor is kept as is, not copied.
     */
    private List<Entry> entries;

    public BulkEditEntriesController(List<Entry> entries){
        this.entries = entries;
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        EntryLayoutBuilder builder = super.createEntryLayoutBuilder(library, entry, fieldBuilder);
        builder.setBulkEdit(true);
        return builder;
    }

    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // A constant false binding, so the save button is never disabled here.
        return Bindings.createBooleanBinding(() -> false);
    }

    @NotNull
    @Override
    protected EntryLayoutBuilder.EditEntryFieldBuilder createFieldBuilder() {
        return new EntryLayoutBuilder.EditEntryFieldBuilder() {
            @Override
            public boolean iBuildField(EntryField field) {
                // Unique fields are excluded because writing one value into many entries would
                // break their uniqueness.
                return !field.getTemplate().isUnique();
            }
        };
    }

    public void onClickSave(ActionEvent actionEvent) {
        entries.forEach(entry -> {
            // Only fields whose bulk-edit flag is true are written.
            entryLayoutBuilder.getBulkEditFields().entrySet().stream()
                    .filter(e -> e.getValue().get())
                    .forEach(e -> {
                        // The field is looked up by key in each entry, while its editor node comes
                        // from the shared layout, so the same edited value is saved into every
                        // entry.
                        EntryField f = entry.getField(e.getKey());

                        Node node = entryLayoutBuilder.getFieldNode(f);
                        // Fields without an editor node in the layout are skipped.
                        if(node != null){
                            f.getTemplate().getController().saveCardEdit(node, f);
                        }
                    });

            entry.persist();
        });

        // Encrypted libraries are not added to the search index.
        if(!library.isEncrypted()) {
            Search.GET.batchIndex(library.getUuid(), entries);
        }

        new PushEntriesService(library).start();

        // The form closes before the refresh event is posted.
        close();
        MementoApp.app.getEventBus().post(new RefreshLibraryEvent(library)).now();
    }
}
