/*
 * Popover content that passes the entered URL to a callback, shows a spinner instead of the OK
 * button while the given service runs, and shows the service's failure message; init must be
 * called before onOk.
 */
package com.ixvara.mementofx.controllers;

import java.util.function.Consumer;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AddURLPopOverController extends VBox {
    public ProgressIndicator progress;
    public TextField repositoryURL;
    public Label errorMessageLabel;
    public Button okButton;
    public Label label;
    private Consumer<String> findCallback;

    public void init(String label, Consumer<String> findCallback, Service service) {
        this.label.setText(label);
        this.findCallback  = findCallback;
        progress.visibleProperty().bind(service.runningProperty());
        okButton.visibleProperty().bind(service.runningProperty().not());

        // Setting this replaces any onFailed handler already set on the service.
        service.setOnFailed(event -> errorMessageLabel.setText(service.getException().getMessage()));
    }

    public void onOk(ActionEvent actionEvent) {
        // Clears the previous error before a new attempt, which also hides nothing else since only
        // the label text changes.
        errorMessageLabel.setText("");
        findCallback.accept(repositoryURL.getText());
    }

    public void setError(String message){
        errorMessageLabel.setText(message);
    }
}
