/*
 * A window that only keeps the library passed to its constructor and returns it, without setting a
 * scene, title or icon.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.LocalLibrary;

import javafx.stage.Stage;

public class EditLibraryStage extends Stage {
  private LocalLibrary library;

  public EditLibraryStage(LocalLibrary lib) {
    this.library = lib;
  }

  public LocalLibrary getLibrary() {
    return library;
  }
}
