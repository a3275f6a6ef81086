/*
 * Runs a background lookup of a library from a URL the user typed and hands the descriptor it
 * finds to a consumer given through init. While the service runs, a progress indicator replaces
 * the URL label. A failed lookup shows a not-found message that stays until the URL is edited or a
 * new search starts, and getDisableOK combines the running state with that message.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.FindLibraryByURLService;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class OpenLibraryByURLDialogController extends VBox implements Initializable {
    private FindLibraryByURLService findService = new FindLibraryByURLService();
    private Consumer<LibraryDescriptor3> findListener;

    public TextField url;
    public ProgressIndicator progress;
    public Label notFoundLabel;
    public Label urlLabel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The progress indicator and the URL label take turns being visible, based on the
        // service's running state.
        progress.visibleProperty().bind(findService.runningProperty());
        urlLabel.visibleProperty().bind(progress.visibleProperty().not());

        // Calls the consumer set by init, so init must be called before a search can succeed.
        findService.setOnSucceeded(event -> findListener.accept(findService.getValue()));
        findService.setOnFailed(this::onFailFind);

        // The label is visible only while it has text, so setting the text to null hides it.
        notFoundLabel.visibleProperty().bind(notFoundLabel.textProperty().isNotEmpty());
        url.textProperty().addListener((observable, oldValue, newValue) -> {
            notFoundLabel.setText(null);
        });
    }

    public void init(Consumer<LibraryDescriptor3> findListener) {
        this.findListener = findListener;
    }

    private void onFailFind(WorkerStateEvent workerStateEvent) {
        notFoundLabel.setText(CommonStrings.getString("library.open_by_url.not_found"));
    }

    /**
     * OK is disabled while a search is running, and after a failed search until the URL changes.
     */
    public BooleanBinding getDisableOK() {
        return Bindings.or(findService.runningProperty(), notFoundLabel.visibleProperty());
    }

    public void search() {
        notFoundLabel.setText(null);
        // restart cancels a search that is still running and starts a new one with the current
        // text.
        findService.setUrl(url.getText()).restart();
    }
}
