/*
 * Builds an editable form for a given list of link attribute fields. init puts all their numbers
 * on one default page, creates an entry from the fields and lays it out inside entryContainer.
 * getAttributes writes each edited value back into the same EntryField objects, and
 * createSaveButtonDisabled exposes the form's validation state. init must run before either of
 * them.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class LinkAttributesDialogController extends VBox {
    public AnchorPane entryContainer;
    private EntryLayoutBuilder entryLayoutBuilder;
    private List<EntryField> attrFields;
    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;

    public LinkAttributesDialogController() {
    }

    public void init(LocalLibrary library, List<EntryField> attrFields) {
        this.attrFields = attrFields;

        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(attrFields.stream().map(EntryField::getNumber).collect(Collectors.toList())));
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder,
                "edit_entry_layout_type").setEnableAutoCalc(false);

        Entry entry = Entry.create(attrFields, library.getUuid());
        buildLayout(entry);
    }

    private void buildLayout(Entry entry) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(entry));
    }

    /**
     * Fields without a node in the layout are returned unchanged; the list returned is the same
     * instance given to init.
     */
    public Collection<EntryField> getAttributes() {
        attrFields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            if (node != null)
                f.getTemplate().getController().saveCardEdit(node, f);
        });
        return attrFields;
    }

    /**
     * True while the field validator reports an invalid result, so the save button is disabled
     * exactly then.
     */
    public BooleanBinding createSaveButtonDisabled() {
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }
}
