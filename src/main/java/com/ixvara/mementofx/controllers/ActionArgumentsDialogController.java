/*
 * Shows an edit form for the argument fields of a given Entry and reads the edited values back.
 * init must run first: it builds a single default page listing every field number, creates the
 * layout builder with auto-calculation off and renders the form. getArguments then copies each
 * field's on-screen value into its EntryField.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ActionArgumentsDialogController extends VBox {

    public AnchorPane entryContainer;
    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;
    private EntryLayoutBuilder entryLayoutBuilder;

    private Collection<EntryField> argumentFields;

    public ActionArgumentsDialogController() {
    }

    public void init(LocalLibrary library, Entry entry) {
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(entry.getFields().stream()
                .map(EntryField::getNumber)
                .collect(Collectors.toList())));

        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "edit_entry_layout_type")
                .setEnableAutoCalc(false);
        argumentFields = entry.getFields();

        buildLayout(entry);
    }

    private void buildLayout(Entry entry) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(entry));
    }

    /**
     * Writes the values back in place and returns the same collection taken from the entry; fields
     * for which the layout produced no node keep their previous value.
     */
    public Collection<EntryField> getArguments() {
        argumentFields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        return argumentFields;
    }
}
