/*
 * Gives a text field a suggestion popup that follows what the user types. Each focused edit
 * cancels the pending request and starts a FetchSuggestionsTask on its own daemon thread. The task
 * waits the delay, asks the provider, then hands the result back to the FX thread, where only the
 * latest uncancelled task fills and shows the popup or hides it. Picking a suggestion writes it
 * into the field while input changes are ignored, fires the completion handler and closes the
 * popup; losing focus also closes it. suggestionsTask is shared between the FX thread and the
 * workers and is read and replaced under this object's lock, and dispose detaches the listeners
 * and cancels the pending request.
 */
package com.ixvara.mementofx.ui.controls;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Auto-completion for a text field, working like the ControlsFX text field binding, with three
 * additions: subclasses may supply their own popup (createAutoCompletePopup), an optional progress
 * indicator shows while suggestions are fetched, and the delay before a fetch can be set. The
 * suggestion provider runs on a background thread; a newer input cancels the older request.
 */
public class AutoCompletionTextBinding2<T> {
    private static final Logger log = Logger.getLogger(AutoCompletionTextBinding2.class.getName());

    private final TextField completionTarget;
    private final Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> suggestionProvider;
    private final StringConverter<T> converter;
    private final AutoCompletePopup<T> autoCompletionPopup;

    private ProgressIndicator progressIndicator;
    /**
     * Milliseconds to wait after the last input before fetching.
     */
    private long delay = 250;
    /**
     * Set only while a chosen suggestion is written into the field, so the text change this causes
     * starts no new request.
     */
    private boolean ignoreInputChanges = false;
    /**
     * Latest request, guarded by this object's lock because worker callbacks check it through
     * isCurrentTask; null before the first input and after dispose.
     */
    private FetchSuggestionsTask suggestionsTask;
    private EventHandler<AutoCompletionEvent<T>> onAutoCompleted;

    private final ChangeListener<String> textChangeListener = (observable, oldText, newText) -> {
        // Only typing counts; text set while the field is not focused starts no request.
        if (getCompletionTarget().isFocused()) {
            setUserInput(newText);
        }
    };

    private final ChangeListener<Boolean> focusChangedListener = (observable, oldFocused, newFocused) -> {
        if (!newFocused) {
            hidePopup();
        }
    };

    public AutoCompletionTextBinding2(TextField completionTarget,
                                      Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> suggestionProvider,
                                      StringConverter<T> converter) {
        this.completionTarget = completionTarget;
        this.suggestionProvider = suggestionProvider;
        this.converter = converter;

        autoCompletionPopup = createAutoCompletePopup();
        autoCompletionPopup.setConverter(converter);
        autoCompletionPopup.setOnSuggestion(event -> {
            try {
                // Without this flag, setText in completeUserInput would fire the text listener,
                // fetch suggestions for the completed text and reopen the popup; the finally block
                // clears the flag even if the handler throws.
                setIgnoreInputChanges(true);
                completeUserInput(event.getSuggestion());
                fireAutoCompletion(event.getSuggestion());
                hidePopup();
            } finally {
                setIgnoreInputChanges(false);
            }
        });

        completionTarget.textProperty().addListener(textChangeListener);
        completionTarget.focusedProperty().addListener(focusChangedListener);
    }

    /**
     * Called once from the constructor, before the subclass's own fields are set; a subclass popup
     * should read them only when its skin is made.
     */
    protected AutoCompletePopup createAutoCompletePopup() {
        return new AutoCompletePopup<T>();
    }

    public TextField getCompletionTarget() {
        return completionTarget;
    }

    public AutoCompletePopup<T> getAutoCompletionPopup() {
        return autoCompletionPopup;
    }

    /**
     * Shown while a request runs and hidden after it; may be null for none.
     */
    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setOnAutoCompleted(EventHandler<AutoCompletionEvent<T>> onAutoCompleted) {
        this.onAutoCompleted = onAutoCompleted;
    }

    /**
     * Puts the chosen suggestion into the field as its text, caret at the end.
     */
    protected void completeUserInput(T completion) {
        String newText = converter.toString(completion);
        completionTarget.setText(newText);
        completionTarget.positionCaret(newText != null ? newText.length() : 0);
    }

    public void dispose() {
        completionTarget.textProperty().removeListener(textChangeListener);
        completionTarget.focusedProperty().removeListener(focusChangedListener);
        // Clearing the field under the lock makes isCurrentTask false for a task still running, so
        // its result leaves the popup alone.
        synchronized (this) {
            if (suggestionsTask != null) {
                suggestionsTask.cancel();
                suggestionsTask = null;
            }
        }
        setProgressVisible(false);
        hidePopup();
    }

    private void fireAutoCompletion(T completion) {
        if (onAutoCompleted != null) {
            onAutoCompleted.handle(new AutoCompletionEvent<>(completion));
        }
    }

    private void showPopup() {
        autoCompletionPopup.show(completionTarget);
        // Runs after show, when the popup has a skin whose list can be selected.
        selectFirstSuggestion();
    }

    private void hidePopup() {
        autoCompletionPopup.hide();
    }

    private void selectFirstSuggestion() {
        Skin<?> skin = autoCompletionPopup.getSkin();
        if (skin instanceof AutoCompletePopupSkin) {
            // The AutoCompletePopupSkin's node is the suggestion list; another skin, or none,
            // leaves the selection as it is.
            ListView<?> list = (ListView<?>) skin.getNode();
            if (list.getItems() != null && !list.getItems().isEmpty()) {
                list.getSelectionModel().select(0);
            }
        }
    }

    private void setIgnoreInputChanges(boolean ignoreInputChanges) {
        this.ignoreInputChanges = ignoreInputChanges;
    }

    private void setProgressVisible(boolean visible) {
        if (progressIndicator != null) {
            progressIndicator.setVisible(visible);
        }
    }

    private void setUserInput(String userText) {
        if (ignoreInputChanges) {
            return;
        }
        FetchSuggestionsTask task;
        synchronized (this) {
            // Example: typing "a" then "ab" within 250 ms cancels the "a" task while it sleeps, so
            // its provider is never called and its callback returns early; only "ab" is fetched.
            if (suggestionsTask != null) {
                suggestionsTask.cancel();
            }
            task = new FetchSuggestionsTask(userText);
            suggestionsTask = task;
        }
        setProgressVisible(true);
        Thread thread = new Thread(task, "auto-completion");
        // Daemon, so fetches still pending never keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean isCurrentTask(FetchSuggestionsTask task) {
        return suggestionsTask == task;
    }

    private class FetchSuggestionsTask implements Runnable, AutoCompletionBinding.ISuggestionRequest {
        private final String userText;
        /**
         * volatile because cancel runs on the FX thread while run reads the flag on the worker
         * thread; the provider can poll isCancelled to stop early.
         */
        private volatile boolean cancelled = false;

        FetchSuggestionsTask(String userText) {
            this.userText = userText;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getUserText() {
            return userText;
        }

        @Override
        public void run() {
            Collection<T> fetched = null;
            try {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                // A request cancelled during the delay skips the provider, and fetched stays null.
                if (!cancelled) {
                    fetched = suggestionProvider.call(this);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status; with fetched null, the callback below hides the
                // popup if this is still the current task.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A failing provider is logged and treated as giving no suggestions.
                log.log(Level.WARNING, "Can't fetch suggestions", e);
            }

            // Effectively final copy so the FX-thread lambda can capture the result.
            Collection<T> suggestions = fetched;
            Platform.runLater(() -> {
                // A newer input has its own request; only the latest one updates the popup.
                if (cancelled || !isCurrentTask(this)) {
                    return;
                }
                setProgressVisible(false);
                // Null or empty results, or a field that lost focus during the fetch, hide the
                // popup instead.
                if (suggestions != null && !suggestions.isEmpty() && completionTarget.isFocused()) {
                    autoCompletionPopup.getSuggestions().setAll(suggestions);
                    showPopup();
                } else {
                    hidePopup();
                }
            });
        }
    }

    /**
     * Fired after the user picks a suggestion, once the field holds it.
     */
    public static class AutoCompletionEvent<T> extends Event {
        public static final EventType<AutoCompletionEvent<?>> AUTO_COMPLETED = new EventType<>("AUTO_COMPLETED_2");

        private final T completion;

        public AutoCompletionEvent(T completion) {
            super(AUTO_COMPLETED);
            this.completion = completion;
        }

        public T getCompletion() {
            return completion;
        }
    }
}
