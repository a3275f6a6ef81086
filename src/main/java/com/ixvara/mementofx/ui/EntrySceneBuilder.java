/*
 * Creates a stage's scene with a size and maximized state read from the library's integer options
 * under keys derived from sceneKey. Listeners then write later resizes and maximize changes back
 * into the same options map.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class EntrySceneBuilder {
    private int width = 400;
    private int height = 600;
    private LocalLibrary library;
    private String sceneKey;

    public EntrySceneBuilder(LocalLibrary library, String sceneKey) {
        this.library = library;
        this.sceneKey = sceneKey;
    }

    public Scene build(Stage stage, Parent layout){
        Map<String, Integer> libOptions = Database.DB.libraryOptionsInt(library.getUuid());

        // For sceneKey "entry", the keys are "entry_width" and "entry_height", with defaults of
        // 400 and 600.
        Scene scene = new Scene(layout,
            libOptions.getOrDefault(sceneKey + "_width", width),
            libOptions.getOrDefault(sceneKey + "_height", height));

        stage.setScene(scene);

        // The stage starts maximized only when the stored value is exactly 1.
        stage.setMaximized(libOptions.getOrDefault(sceneKey + "_fullscreen", 0) == 1);

        scene.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Sizes are not stored while maximized, so the map keeps the last unmaximized size.
            if (!stage.isMaximized()) {
                libOptions.put(sceneKey + "_width", newValue.intValue());
            }
        });
        scene.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (!stage.isMaximized()) {
                libOptions.put(sceneKey + "_height", newValue.intValue());
            }
        });
        stage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
            libOptions.put(sceneKey + "_fullscreen", newValue?1:0);
        });
        return scene;
    }
}
