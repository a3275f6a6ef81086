package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

/**
 * Toolbar shown instead of the entry action toolbar while an older revision of the entry is shown.
 * Its one action reverts the entry to that revision, for users who may edit.
 */
public class EntryRevisionToolbarController extends ToolBar {

    public Button revertButton;

    public EntryRevisionToolbarController init(LibraryAccessManager libraryAccessManager) {
        // The binding follows later changes in edit rights, not just the rights at init.
        revertButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        return this;
    }

    public void setRevertCallback(EventHandler<ActionEvent> callback) {
        // A new callback replaces the one set before.
        revertButton.setOnAction(callback);
    }
}
