/*
 * Edits a library's structure (title, icon, entry pages, unique-names option and field templates)
 * and saves it in the background. onSave clears the library's common cache, shows a progress
 * dialog and starts SaveLibraryService. Its task compares the fields tab with the stored library
 * and records each difference in a push container. It also marks stored templates that are missing
 * from the tab as deleted, and uploads the library first when its model version is 0. It then
 * persists locally, fills defaults for new templates into existing entries and queues the
 * container for a cloud push. setLibrary must run before onSave, which reads the library's uuid.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;

/**
 *  Контроллер создания и редактированя библиотеки.
 */
public class EditLibraryController extends BorderPane implements Initializable {

    /**
     * Its disable state follows the fields tab's binding, and its scene is used to find the window
     * that close() shuts.
     */
    public Button saveButton;

    /**
     * Source of every edited value; the save task reads it from a background thread.
     */
    @FXML private EditLibraryFieldsController fieldsTabController;

    /**
     * Set by setLibrary; onSave dereferences it at once, so calling onSave before setLibrary
     * throws a NullPointerException.
     */
    private LocalLibrary library;
    /**
     * Optional; when non-null, a library uploaded for the first time is also assigned to this
     * group on the server.
     */
    private Long targetGroupId;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // FXML injects fieldsTabController before initialize runs, so the binding can be made
        // here; the button stays disabled while the tab's binding is true.
        saveButton.disableProperty().bind(fieldsTabController.getSaveDisableBinding());
    }

    /**
     * The templates go only to the fields tab, which becomes the source of the changed and full
     * template lists used by the save.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        fieldsTabController.setLibrary(library, fields);
    }

    /**
     * Returns this so it can be chained after creating the controller.
     */
    public EditLibraryController setTargetGroupId(Long targetGroupId) {
        this.targetGroupId = targetGroupId;
        return this;
    }

    public void onSave(ActionEvent actionEvent) {
        // The cache for this uuid is cleared before the background save starts, on the FX thread.
        LibraryCommonCache.GET.clear(library.getUuid());

        SaveLibraryService saveLibraryService = new SaveLibraryService();
        // The dialog follows the service's progress and closes when the service stops; it is
        // titled with the title currently typed in the tab.
        ProgressDialog saveProgressDialog = new ProgressDialog(saveLibraryService);
        saveProgressDialog.setTitle(fieldsTabController.getLibraryTitle());
        saveProgressDialog.setHeaderText(null);
        saveProgressDialog.setContentText(CommonStrings.getString("edit_library.progress.save_structure"));
        // The task runs off the FX thread, while failed() and succeeded() run back on the FX
        // thread.
        saveLibraryService.start();
    }

    private void close() {
        ((Stage)saveButton.getScene().getWindow()).close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    public void onHelp(ActionEvent actionEvent) {
        MementoApp.openHelp("creating-a-new-library");
    }

    private class SaveLibraryService extends Service<Void> {

        /**
         * Set by the task only when it uploaded the library, and read in succeeded() to mark the
         * posted event as a new library.
         */
        private boolean newLibrary;

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // The container collects only differences; if nothing differs it stays empty
                    // and no cloud commit is queued.
                    MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                            new MementoPushCommand3.PushAttr.LibraryModelContainer(MementoAPI.TEMPLATE_ENGINE_VERSION);

                    // save title
                    String libraryTitle = fieldsTabController.getLibraryTitle();
                    // StringUtils.equals treats two nulls as equal, so a null title left unchanged
                    // adds nothing to the container.
                    if (!StringUtils.equals(library.getTitle(), libraryTitle)) {
                        modelContainer.setLibraryTitle(libraryTitle);
                        library.setTitle(libraryTitle);
                    }

                    // save icon
                    String libraryIconId = fieldsTabController.getLibraryIconId();
                    if (!StringUtils.equals(library.getIconId(), libraryIconId)) {
                        modelContainer.setLibraryIcon(libraryIconId);
                        library.setIconId(libraryIconId);
                    }

                    // save entry pages
                    EntryPages pages = fieldsTabController.getEntryPages();
                    if (fieldsTabController.isChangedEntryPages(pages)) {
                        // Both option changes pass the same options object, so a later setOptions
                        // call just hands over the same updated options.
                        library.getOptions().mEntryPages = pages.toJsonString();
                        modelContainer.setOptions(library.getOptions());
                    }

                    if (fieldsTabController.isUniqueNames() != library.getOptions().mUniqueNames) {
                        library.getOptions().mUniqueNames = fieldsTabController.isUniqueNames();
                        modelContainer.setOptions(library.getOptions());
                    }

                    //prepare field template for add or update and removing control
                    Map<String, FieldTemplateModel3> fields = Database.DB.fields(library.getUuid());
                    List<FieldTemplate> changedTemplates = fieldsTabController.getChangedTemplates();

                    // New templates must be picked out before the loop below adds every changed
                    // template to the map; afterwards every changed uuid would be found and the
                    // list would be empty.
                    List<FieldTemplate> newTemplates = changedTemplates.stream()
                            .filter((t) -> !fields.containsKey(t.getUuid())).collect(Collectors.toList());

                    changedTemplates.forEach((t) -> {
                        FieldTemplateModel3 ftm = t.createModel();
                        modelContainer.addField(ftm);
                        // Putting the fresh model in the map keeps the deletion scan below from
                        // treating a just-added template as removed.
                        fields.put(ftm.mTemplateUUID, ftm);
                    });

                    List<FieldTemplate> allTemplates = fieldsTabController.getAllTemplates();
                    Set<String> allTemplatesUUIDs = allTemplates.stream().map(FieldTemplate::getUuid)
                            .collect(Collectors.toSet());

                    // A stored template whose uuid is not in the tab's full list is flagged
                    // deleted, unless it already is; a null flag counts as not deleted. Example:
                    // stored A, B, C and tab A, B, so only C is pushed as deleted.
                    fields.entrySet().stream().filter((e) -> !allTemplatesUUIDs.contains(e.getKey()) && (e.getValue().mDeleted == null || !e.getValue().mDeleted))
                            .map(Map.Entry::getValue)
                            .forEach((t) -> {
                                t.mDeleted = true;
                                modelContainer.addField(t);
                                fields.put(t.mTemplateUUID, t);
                            });

                    // upload new library to cloud
                    if (library.getModelVersion() == 0) {
                        // The upload comes before persist so that the model version returned by
                        // the server is the one saved locally.
                        uploadLibrary();
                        newLibrary = true;
                        MementoApp.app.gaEventHit("feature" , "new_library", null);
                    }

                    // Saved first, then the cached field templates for this library are dropped so
                    // later reads load the new set.
                    library.persist();
                    ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());


                    // Runs after persist, and only when at least one template was added.
                    if (newTemplates.size() > 0) {
                        // add default value for added field template.
                        // Note: default value can be calculated more than once
                        addDefaultFieldToEntries(allTemplates, newTemplates);
                    }

                    // Each changed template's controller is told about the change, with the full
                    // current template list.
                    changedTemplates.forEach((t) -> t.getController().onChangeTemplate(library, allTemplates, t));

                    // The commit is stored locally before the push service starts, so the service
                    // has something to send.
                    if (!modelContainer.isEmpty()) {
                        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
                        new PushModelService(library).start();
                    }
                    return null;
                }

                private void uploadLibrary() throws IOException, MementoAPI.MementoRequestException {
                    // Fixed colour value sent with every first upload.
                    int libraryColor = -13783129;
                    MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr = new MementoUploadLibraryCommand3.UploadLibrary(
                            library.getUuid(), library.getTitle(), library.getIconId(), libraryColor,
                            MementoAPI.TEMPLATE_ENGINE_VERSION);
                    MementoUploadLibraryCommand3.UploadLibraryResult result = null;
                    // Any IOException or request exception propagates out of call(), which makes
                    // the service fail and show the exception dialog.
                    result = MementoAPI.GET.uploadLibrary(uploadLibraryAttr);
                    library.setModelVersion(result.getModelVersion());
                    // The group is set only after the upload has succeeded.
                    if (targetGroupId != null) {
                        MementoAPI.GET.setLibraryGroup(library.getUuid(), targetGroupId);
                    }
                }

                /**
                 * set default values of new templates to all records in library
                 * @param templates all templates of the library
                 * @param newTemplates new templates
                 */
                private void addDefaultFieldToEntries(List<FieldTemplate> templates,
                                                      List<FieldTemplate> newTemplates) {
                    // Each stored entry is rebuilt against all templates, so the new fields can be
                    // put into it before it is persisted again.
                    Database.DB.entries(library.getUuid()).values().stream()
                            .map(e -> Entry.create(e, templates, library.getUuid()))
                            .forEach(e -> addDefaultFieldToEntry(e, newTemplates));
                }

                private void addDefaultFieldToEntry(Entry entry, List<FieldTemplate> newTemplates) {
                    newTemplates.forEach((t) -> entry.putField(EntryField.createDefault(t)));
                    entry.persist();
                }
            };
        }

        @Override
        protected void failed() {
            // getException() holds whatever call() threw; it is wrapped so the dialog shows a
            // fixed message with the cause.
            new ExceptionDialog(new Exception("There was a problem creating this library", getException())).show();
        }

        @Override
        protected void succeeded() {
            // The event is posted and sent before the window closes; the flag is true only when
            // this save did the first upload.
            MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(newLibrary)).now();
            close();
        }
    }

}
