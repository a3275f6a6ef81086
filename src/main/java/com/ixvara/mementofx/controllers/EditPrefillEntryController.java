/*
 * Shows an editable form for one prefilled entry. init builds a temporary entry from the library's
 * fields that support prefill, using stored content where it exists and defaults elsewhere. It
 * lays that entry out with the library's entry pages. getContent copies edits from each field's
 * node back into the fields and returns the content keyed by template uuid, so init must run
 * first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class EditPrefillEntryController extends AnchorPane {

    public TextField prefillName;
    public StackPane editPrefillLayout;

    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;
    private EntryLayoutBuilder entryLayoutBuilder;
    private Collection<EntryField> fields;

    public void init(LocalLibrary library, PrefilledEntriesController.PrefillEntryModel entry) {
        // Two-way binding, so typing in the text field renames the model directly.
        prefillName.textProperty().bindBidirectional(entry.nameProperty());

        Map<String, FieldContent> content = entry.getContent();

        // Example: a library with fields X and Y where only X supports prefill, and the content
        // holds X, gives one field X with its stored content; Y is left out.
        Entry tempEntry = Entry.create(ModelUtils.getFields(library.getUuid()).stream()
                        .filter((t) -> t.getController().isSupportPrefill())
                        .map((t) -> content.containsKey(t.getUuid()) ? new EntryField(t, content.get(t.getUuid())) : EntryField.createDefault(t))
                        .collect(Collectors.toList()),
                library.getUuid());

        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);

        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "")
                .setEnableAutoCalc(false);
        editPrefillLayout.getChildren().setAll(entryLayoutBuilder.build(tempEntry));

        fields = tempEntry.getFields();
    }

    public Map<String, FieldContent> getContent() {
        fields.forEach((f) -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            // Fields with no node keep their current content unchanged.
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        // Collectors.toMap throws IllegalStateException if two fields share a template uuid.
        return fields.stream().collect(Collectors.toMap((f) -> f.getTemplate().getUuid(), EntryField::getContent));
    }
}
