/*
 * Shows a worker's progress and result: a spinner while it runs, an ok or fail image when it
 * finishes, and its message or error text.
 */
package com.ixvara.mementofx.controllers;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ProgressWithResultDialogController extends HBox {
    public ImageView okImage;
    public ImageView failImage;
    public ProgressIndicator progress;
    public Label message;

    public void init(Worker<?> worker) {
        // Once the worker has an exception, its localized message replaces the worker's message;
        // the binding depends on both properties so it updates when either one changes.
        message.textProperty().bind(Bindings.createStringBinding(() -> worker.getException() != null ? worker.getException().getLocalizedMessage() : worker.getMessage(),
                worker.messageProperty(), worker.exceptionProperty()));
        progress.visibleProperty().bind(worker.runningProperty());
        progress.managedProperty().bind(progress.visibleProperty());

        // Binding managed to visible means the hidden image takes no space in the layout.
        failImage.managedProperty().bind(failImage.visibleProperty());
        okImage.managedProperty().bind(okImage.visibleProperty());

        // Only SUCCEEDED and FAILED show an image, so neither image shows while the worker is
        // ready, scheduled, running or cancelled.
        okImage.visibleProperty().bind(worker.stateProperty().isEqualTo(Worker.State.SUCCEEDED));
        failImage.visibleProperty().bind(worker.stateProperty().isEqualTo(Worker.State.FAILED));
    }
}
