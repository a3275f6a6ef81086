/*
 * Lets the user try an autofill data source against a library and see what it returns. Queries
 * typed into queryField go through the source's suggestion provider. Each suggestion batch, each
 * chosen completion and each record from the trigger script logger is prepended to one log list
 * shown in outputList. init must run after the fields are injected, because it wires the source,
 * execution context, completion binding and log handler. The handler sits on a shared static
 * logger, so removeLogHandler has to be called when the dialog is closed, or later records keep
 * landing in this list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.AutofillSuggestionProvider;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;

import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;

public class TestScriptDataSourceDialogController extends VBox {
    public CustomTextField queryField;
    public ListView<String> outputList;
    /**
     * Backs outputList; every entry is inserted at index 0, so the newest appears at the top.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    private DesktopAutoFillSourceBase source;
    private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    private AutofillCompletionTextBinding binding;

    public void init(AutofillRules autofillRules, String libUUID) {
        source = DesktopAutoFillSourceBase.getSource(autofillRules);
        // The execution context is built for the library found by UUID and is shared by the
        // suggestion provider and the extra request in onCompletion.
        executionContext = source.createExecutionContext(autofillRules, Database.DB.libraries().get(libUUID));
        binding = new AutofillCompletionTextBinding(queryField, source,
                new SuggestionProvider(source, executionContext));
        binding.setOnAutoCompleted(this::onCompletion);
        outputList.setItems(logs);
        TriggerScriptScope.log.addHandler(logHandler);
    }

    /**
     * Wraps the base provider with the fixed "text" argument so that each batch it returns is also
     * logged before being handed to the binding.
     */
    private class SuggestionProvider extends AutofillSuggestionProvider {

        SuggestionProvider(DesktopAutoFillSourceBase source, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
            super(source, executionContext, "text");
        }

        @Override
        public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
            Collection<SourceProduct> result = super.call(param);
            // The log list backs a visible ListView, so the update is posted to the FX application
            // thread, while the result goes back to the binding unchanged.
            Platform.runLater(() -> printProducts(result));
            return result;
        }
    }

    private void onCompletion(AutoCompletionTextBinding2.AutoCompletionEvent<SourceProduct> event) {
        // When the source needs a follow-up request, the selection is logged only after that
        // service succeeds; if it fails, nothing is logged for this completion.
        if (source.isHaveExtraRequest(executionContext)) {
            AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getCompletion(), executionContext);
            extraRequest.setOnSucceeded(e -> printProduct(event.getCompletion()));
            extraRequest.start();
        } else {
            printProduct(event.getCompletion());
        }
    }

    private void printProducts(Collection<SourceProduct> products) {
        // An empty batch becomes one line; otherwise each product becomes one bracketed line of
        // key:value pairs, e.g. [title:Dune, year:1965], all under a single Received entry.
        if (products.size() == 0) {
            logs.add(0, "Received: empty");
        } else {
            StringBuilder str = new StringBuilder("Received:\n");
            for (SourceProduct p : products) {
                str.append("[")
                        .append(p.getValues().entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(", ")))
                        .append("]");
                str.append("\n");
            }
            logs.add(0, str.toString());
        }
    }

    private void printProduct(SourceProduct p) {
        StringBuilder str = new StringBuilder("Selected: ");
        str.append("[")
                .append(p.getValues().entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(", ")))
                .append("]");
        logs.add(0, str.toString());
    }

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    public void removeLogHandler() {
        TriggerScriptScope.log.removeHandler(logHandler);
    }

    private Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // publish runs on whichever thread logs, so the add is posted to the FX thread and
            // uses TriggersController's shared formatter.
            Platform.runLater(() ->
                    logs.add(0, TriggersController.logFormatter.format(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };
}
