/*
 * Shows a worker's progress and message through controller properties bound to the worker. Close
 * stays disabled while the worker is running, so the Close button works only once the work has
 * ended.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ProgressLoggedDialogController;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

public class ProgressLoggedDialog extends DialogFXMLBase<Void, ProgressLoggedDialogController> {

    public ProgressLoggedDialog(Worker<?> worker) {
        super("/views/progress_logged_dialog.fxml");

        getController().progressProperty().bind(worker.progressProperty());
        getController().textProperty().bind(worker.messageProperty());

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(worker.runningProperty());
    }
}
