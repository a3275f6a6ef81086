/*
 * Edits one entry and saves it. The save copies each field editor's value into the entry, runs
 * before-save and link-field triggers, and, when enabled, checks uniqueness against a cached map
 * of the library's entries. It then validates, persists, indexes and pushes, fires after-save
 * triggers, posts a ChangeEntryEvent and closes the window. When the user setting for unique
 * checks is on, saving runs in a background Service, which shows the progress bar and disables
 * Save; otherwise it runs on the calling thread. Work that touches UI nodes goes through
 * onFxThread. In page-by-page layouts, Next validates only the current page, using a scratch copy
 * of the entry.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.IValidatedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;

import org.apache.commons.lang3.StringUtils;

public class EditEntryController extends EditEntryControllerBase {

    private static final Logger log = Logger.getLogger(EditEntryController.class.getName());

    private Entry entry;

    /**
     * A single service instance is reused; restart starts a fresh doSave task each time Save is
     * clicked.
     */
    private final SaveEntryService saveService = new SaveEntryService();

    private Toast snackbar;

    /**
     * Selects CREATE_ENTRY or MODIFY_ENTRY triggers and tells the layout builder whether this is a
     * creation.
     */
    private boolean newEntry;

    /**
     * entry and newEntry are set before super.init, because super.init calls
     * createEntryLayoutBuilder, which reads newEntry, and isCheckUnique reads entry's fields.
     */
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry, boolean newEntry) {
        this.entry = entry;
        // Binding managed to visible makes hidden navigation buttons take no layout space.
        nextButton.managedProperty().bind(nextButton.visibleProperty());
        backButton.managedProperty().bind(backButton.visibleProperty());

        snackbar = new Toast(entryContainerRoot);

        progressBar.visibleProperty().bind(saveService.runningProperty());
        this.newEntry = newEntry;

        // The entries cache is prepared up front so that checkUnique can read it later with
        // getUnchecked.
        if (isCheckUnique(library)) {
            ModelCache.INSTANCE.prepareEntriesCache(library.getUuid());
        }

        return super.init(library, entry);
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        EntryLayoutBuilder builder = super.createEntryLayoutBuilder(library, entry, fieldBuilder);
        builder.setCreation(newEntry);
        return builder;
    }

    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // Save also stays disabled while a background save runs, which keeps a second save from
        // starting.
        return Bindings.or(super.createSaveButtonDisabled(fieldBuilder), saveService.runningProperty());
    }

    /**
     * Both paths test the same setting as isCheckUnique. The background path reports through the
     * service's succeeded and failed callbacks, while the direct path handles SaveEntryException
     * here; an exception without a message, such as a trigger veto, shows nothing.
     */
    public void onClickSave(ActionEvent actionEvent) {
        if (MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) {
            saveService.restart();
        } else {
            try {
                ChangeEntryEvent result = doSave();
                MementoApp.app.getEventBus().post(result).now();
                close();
            } catch (SaveEntryException e) {
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    showTooltipMessage(e.getMessage());
                }
            }
        }
    }

    /**
     * The cached map, whose keys are compared with entry UUIDs, is fetched lazily and only once,
     * when a non-empty unique field or the unique-names option first needs it.
     */
    private void checkUnique(final Entry entry) throws SaveEntryException {
        Map<String, Entry> entries = null;
        for (EntryField f: entry.getFields()) {
            if (f.getTemplate().isUnique() && !f.isEmptyValue()) {
                if (entries == null) {
                    entries = (Map) ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
                }
                checkUnique(entry, f, entries);
            }
        }

        if (library.getOptions().mUniqueNames) {
            if (entries == null) {
                entries = (Map) ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
            }
            checkNameUnique(entry, entries);
        }
    }

    /**
     * The entry's own title is recomputed from its current values, while other entries build
     * theirs lazily through checkBuildTitle. Only normal-status entries other than this one count,
     * so a second normal entry titled "A" makes saving "A" fail.
     */
    private void checkNameUnique(final Entry entry, Map<String, Entry> entries) throws SaveEntryException {
        entry.calc();
        entry.buildTitle();
        String title = entry.getTitle();

        final LibraryAccessManager lam = new LibraryAccessManager(library);
        if (entries.entrySet().stream()
                .filter(e -> !entry.getUUID().equals(e.getKey()))
                .filter(e -> e.getValue().getStatus() == EntryModel3.STATUS_NORMAL)
                .peek(e -> e.getValue().checkBuildTitle(lam))
                .anyMatch(e -> StringUtils.equals(e.getValue().getTitle(), title))) {
            throw new SaveEntryException(CommonStrings.getString("entry_name_must_be_unique"));
        }
    }

    /**
     * Only the same template field is compared, by string value, and empty values on either side
     * are skipped, so two entries can both leave a unique field blank.
     */
    private void checkUnique(final Entry entry, final EntryField field, Map<String, Entry> entries) throws SaveEntryException {
        final String strValue = field.getStringValue();
        if (entries.entrySet().stream()
                .filter(e -> !entry.getUUID().equals(e.getKey()))
                .filter(e -> e.getValue().getStatus() == EntryModel3.STATUS_NORMAL)
                .map(Map.Entry::getValue)
                .map(e -> e.getField(field.getTemplate().getUuid()))
                .filter(Objects::nonNull)
                .filter(f -> !f.isEmptyValue())
                .anyMatch(f -> StringUtils.equals(f.getStringValue(), strValue))) {
            throw new SaveEntryException(String.format(CommonStrings.getString("entry_field_must_be_unique"), field.getTemplate().getTitle()));
        }
    }

    /**
     * This returns true only when the user setting is on and either the library requires unique
     * names or some field template is marked unique.
     */
    private boolean isCheckUnique(LocalLibrary library) {
        if (!MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) {
            return false;
        }

        if (library.getOptions().mUniqueNames) {
            return true;
        }

        return entry.getFields().stream().anyMatch(f -> f.getTemplate().isUnique());
    }

    /**
     * Field values are saved on the FX thread first so that triggers, checks and validation see
     * the edits. A before-save trigger returning false vetoes the save with a message-less
     * exception. The entry is persisted only after every check passes, and each log line reports
     * time elapsed since the start, t.
     */
    private ChangeEntryEvent doSave() throws SaveEntryException {
        long t = System.currentTimeMillis();
        onFxThread(() -> {
            entry.getFields().forEach(this::saveField);
            return null;
        });
        log.log(Level.CONFIG, "Save entry fields for " + (System.currentTimeMillis() - t));

        TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(entry, false);
        if (!TriggersManager.INSTANCE.event(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, scriptScope)) {
            throw new SaveEntryException();
        }

        if (!LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.BEFORE_SAVE, newEntry)) {
            throw new SaveEntryException();
        }

        if (isCheckUnique(library)) {
            checkUnique(entry);
            log.log(Level.CONFIG, "Check entry unique for " + (System.currentTimeMillis() - t));
        }
        if (!onFxThread(() -> validation(entry))) {
            throw new SaveEntryException(CommonStrings.getString("validation.fail.message"));
        }
        entry.persist();

        // Encrypted libraries are not added to the search index.
        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entry);
        }
        log.log(Level.CONFIG, "Index entry for " + (System.currentTimeMillis() - t));

        // The push service is started without waiting for it.
        new PushEntriesService(library).start();

        // After-save triggers run asynchronously, and the link-field trigger's result is ignored
        // here because the entry is already persisted.
        TriggersManager.INSTANCE.eventAsync(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.AFTER_SAVE, scriptScope.setEntry(entry));
        LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.AFTER_SAVE, newEntry);

        log.log(Level.CONFIG, "Total save entry for " + (System.currentTimeMillis() - t));
        return new ChangeEntryEvent(entry, newEntry);
    }

    /**
     * A null page means fields on every page are validated.
     */
    private boolean validation(final Entry entry) {
        return validation(entry, null);
    }

    /**
     * Runs the action on the FX thread and waits for its result.
     */
    private <T> T onFxThread(Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        // On the FX thread the task runs inline, since queueing it with runLater and then blocking
        // in get would wait on the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Each visible field whose controller supplies a rule is tested by turning the rule into a
     * filter predicate over the whole entry. Message updates are collected and queued on the FX
     * thread only when some field fails. Passing fields then have their messages cleared and
     * failing ones get the rule's message, while a fully passing run leaves existing messages
     * alone.
     */
    private boolean validation(final Entry entry, final EntryPages.EntryPage page) {
        boolean validated = true;
        List<Runnable> validationMessageSetters = new ArrayList<>();
        for (EntryField f: entry.getFields()) {
            if (f.getController() instanceof IValidatedField) {
                FieldValidationRule rule = ((IValidatedField) f.getController()).getValidationRule(f.getTemplate());
                if (rule != null && (page == null || page._fieldIndexes.contains(f.getNumber()))) {
                    Node node = entryLayoutBuilder.getFieldNode(f);
                    if (node != null && node.isVisible()) {
                        boolean fieldValidated = new LibraryFilter.EntryPredicate(rule.createFilterItem(f.getTemplate())).test(entry);
                        if (!fieldValidated) {
                            validated = false;
                        }
                        validationMessageSetters.add(() -> ((IValidatedField) f.getController()).showValidationMessage(node, fieldValidated ? null : rule.buildValidationMessage(f.getTemplate())));
                    }
                }
            }
        }
        if (!validated) {
            validationMessageSetters.forEach(Platform::runLater);
        }
        return validated;
    }

    // check that visible required fields (of the given page, if any) are filled
    private boolean validationRequired(final Entry entry, final EntryPages.EntryPage page) {
        // A field counts as visible only when its node exists and is visible; with no such
        // required fields the result is true.
        return entry.getFields().stream()
                .filter(f -> page == null || page._fieldIndexes.contains(f.getNumber()))
                .filter(f -> f.getTemplate().isRequired())
                .filter(f -> entryLayoutBuilder.getFieldNode(f) != null && entryLayoutBuilder.getFieldNode(f).isVisible())
                .noneMatch(EntryField::isEmptyValue);
    }

    /**
     * Clears messages for every validated field that has a node, whatever page it is on.
     */
    private void clearValidationMessages(final Entry entry) {
        for (EntryField f: entry.getFields()) {
            if (f.getController() instanceof IValidatedField) {
                Node node = entryLayoutBuilder.getFieldNode(f);
                if (node != null) {
                    ((IValidatedField) f.getController()).showValidationMessage(node, null);
                }
            }
        }
    }

    /**
     * Fields without a node in the current layout are skipped, so their stored values stay
     * unchanged.
     */
    private void saveField(EntryField f) {
        Node node = entryLayoutBuilder.getFieldNode(f);
        if (node != null) {
            f.getTemplate().getController().saveCardEdit(node, f);
        }
    }

    /**
     * The no-argument form marks a vetoed save; callers show text only when the message is
     * non-empty.
     */
    private static class SaveEntryException extends Exception {
        public SaveEntryException() {
        }

        public SaveEntryException(String message) {
            super(message);
        }
    }

    /**
     * doSave runs on a worker thread, while JavaFX calls succeeded and failed on the FX
     * application thread, where posting and closing the window are allowed.
     */
    private class SaveEntryService extends Service<ChangeEntryEvent> {

        @Override
        protected Task<ChangeEntryEvent> createTask() {
            return new Task<ChangeEntryEvent>() {
                @Override
                protected ChangeEntryEvent call() throws Exception {
                    return doSave();
                }
            };
        }

        @Override
        protected void succeeded() {
            MementoApp.app.getEventBus().post(getValue()).now();
            close();
        }

        @Override
        protected void failed() {
            // Any exception type lands here; only a non-empty message is shown, so trigger vetoes
            // stay silent.
            Throwable ex = getException();
            if (StringUtils.isNotEmpty(ex.getMessage())) {
                showTooltipMessage(ex.getMessage());
            }
        }
    }

    /**
     * snackbar is created in init, so messages can only be shown after init.
     */
    private void showTooltipMessage(String text) {
        snackbar.enqueue(new ToastMessageBuilder().setMessage(text).build());
    }

    /**
     * Values are written into a copy with the same templates and UUID, so stepping pages never
     * changes the real entry before Save. The required check runs first, and because &&
     * short-circuits, a page with an empty required field shows only the toast and no rule
     * messages.
     */
    @Override
    public void onClickNext(ActionEvent actionEvent) {
        EntryPages.EntryPage page = entryLayoutBuilder.getCurrentStepPage();
        Entry copy = entry.copy(
                entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()),
                entry.getUUID());
        copy.getFields().forEach(this::saveField);
        if (validationRequired(copy, page) && validation(copy, page)) {
            clearValidationMessages(copy);
            super.onClickNext(actionEvent);
        } else {
            showTooltipMessage(CommonStrings.getString("validation.page.message.fail"));
        }
    }
}
