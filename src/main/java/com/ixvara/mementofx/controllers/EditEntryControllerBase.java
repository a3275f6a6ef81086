/*
 * Base controller for an FXML-loaded entry editing pane. init creates the layout builder, renders
 * the entry into entryContainer, binds the Save, Next and Back states and subscribes to the event
 * bus. Subclasses adjust it through createFieldBuilder, createEntryLayoutBuilder and
 * createSaveButtonDisabled, which init calls. In page-by-page layouts the builder's step property
 * runs from 0 to the page count minus one.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.jetbrains.annotations.NotNull;

public class EditEntryControllerBase extends AnchorPane {

    @FXML
    Button saveButton;

    @FXML
    Button nextButton;

    @FXML
    Button backButton;

    @FXML
    Button cancelButton;

    @FXML
    AnchorPane entryContainer;

    @FXML
    StackPane entryContainerRoot;

    @FXML
    ProgressBar progressBar;

    protected EntryLayoutBuilder entryLayoutBuilder;
    protected LocalLibrary library;
    private Entry entry;
    private RelationTriggersHelper relationTriggersHelper;

    /**
     * The builder is created before the button visibility and bindings, which query it; the layout
     * is built before the bindings, and subscribing comes last.
     */
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.entry = entry;
        this.library = library;
        final EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = createFieldBuilder();
        entryLayoutBuilder = createEntryLayoutBuilder(library, entry, fieldBuilder);
        nextButton.setVisible(entryLayoutBuilder.isPageByPage());
        backButton.setVisible(entryLayoutBuilder.isPageByPage());

        buildLayout(entry);

        if (entryLayoutBuilder.isPageByPage()) {
            // With 3 pages, Next is disabled at step 2, Back at step 0, and Save is enabled only
            // at step 2 when the field validator also allows it.
            nextButton.disableProperty().bind(entryLayoutBuilder.stepProperty().greaterThanOrEqualTo(entryLayoutBuilder.getPages().getPages().size() - 1));
            backButton.disableProperty().bind(entryLayoutBuilder.stepProperty().isEqualTo(0));
            saveButton.disableProperty().bind(Bindings.or(createSaveButtonDisabled(fieldBuilder),
                    entryLayoutBuilder.stepProperty().isNotEqualTo(entryLayoutBuilder.getPages().getPages().size() - 1)));
        } else {
            saveButton.disableProperty().bind(createSaveButtonDisabled(fieldBuilder));
        }

        // Subscribing lets onChangeEntryEvent receive every ChangeEntryEvent posted on the bus.
        MementoApp.app.getEventBus().subscribe(this);
        return entryLayoutBuilder;
    }

    @NotNull
    protected EntryLayoutBuilder.EditEntryFieldBuilder createFieldBuilder() {
        return new EntryLayoutBuilder.EditEntryFieldBuilder();
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Passes the change to the link-to-entry fields of this entry's layout.
        LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
    }

    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // Save stays disabled while the field builder's validator result is false.
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }

    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // The builder gets a callback that re-renders this entry, so it can ask for a rebuild
        // after its own changes.
        return new EntryLayoutBuilder(library, fieldBuilder, () -> buildLayout(entry), "edit_entry_layout_type");

    }

    public void buildLayout(Entry entry) {
        Node entryLayout = entryLayoutBuilder.build(entry);
        // A null layout leaves the current content in place.
        if (entryLayout != null) {
            entryContainer.getChildren().setAll(entryLayout);
        }
    }

    public void onClickCancel(ActionEvent actionEvent) {
        close();
    }

    /**
     * This needs the pane to be in a scene whose window is a Stage.
     */
    protected void close() {
        ((Stage)entryContainer.getScene().getWindow()).close();
    }

    public void onClickNext(ActionEvent actionEvent) {
        // There is no bounds check here; the disable bindings on Next and Back keep the step
        // within range.
        entryLayoutBuilder.stepProperty().set(entryLayoutBuilder.stepProperty().get() + 1);
    }

    public void onClickBack(ActionEvent actionEvent) {
        entryLayoutBuilder.stepProperty().set(entryLayoutBuilder.stepProperty().get() - 1);
    }

}
