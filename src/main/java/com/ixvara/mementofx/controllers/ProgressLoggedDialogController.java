/*
 * Shows a progress bar and a log text area, and exposes their properties so a running task can
 * bind to them or write to them.
 */
package com.ixvara.mementofx.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class ProgressLoggedDialogController extends VBox implements Initializable {
    public ProgressBar progress;
    public TextArea text;

    public DoubleProperty progressProperty() {
        return progress.progressProperty();
    }

    public StringProperty textProperty() {
        return text.textProperty();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // keep the caret at the end so the log scrolls to the latest line
        text.textProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            text.selectPositionCaret(text.getLength());
            // selectPositionCaret leaves a selection from the anchor to the end, and this removes
            // it.
            text.deselect();
        }));
    }
}
