package com.ixvara.mementofx.controllers;

import javafx.stage.Stage;

/**
 * A controller loaded as a stage's scene that adjusts that stage (title etc.) once the scene is set.
 */
public interface IControllerStageCustomizer {
    /**
     * The stage given is the one whose scene holds this controller.
     */
    void customizeStage(Stage stage);
}
