/*
 * Shows a worker's run, with the dialog title bound to the worker's title and the controller
 * initialised with the worker. Close stays disabled while the worker is running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ProgressWithResultDialogController;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

public class ProgressWithResultDialog extends DialogFXMLBase<ButtonType, ProgressWithResultDialogController> {

    public ProgressWithResultDialog(Worker<?> worker) {
        super("/views/progress_with_result_dialog.fxml");

        titleProperty().bind(worker.titleProperty());
        getController().init(worker);

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(worker.runningProperty());
    }
}
