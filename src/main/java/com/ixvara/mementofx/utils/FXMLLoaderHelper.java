/*
 * Loads an FXML layout in the constructor, using the app's string bundle and optionally a
 * controller built beforehand. It keeps the root node and controller for later reads.
 */
package com.ixvara.mementofx.utils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

public class FXMLLoaderHelper<T> {
    private final Parent layout;
    private final T controller;

    public FXMLLoaderHelper(String resource){
        this(resource, null);
    }

    public FXMLLoaderHelper(String resource, T controller){
        // The resource is resolved against this object's runtime class; a path starting with / is
        // read from the classpath root.
        final FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        // With a null controller, the FXML must create its own, or getController will return null.
        if(controller != null) {
            loader.setController(controller);
        }
        try {
            layout = loader.load();
            // Reading the controller back from the loader also covers the case where the FXML
            // created it.
            this.controller = loader.getController();
        } catch (IOException e) {
            // Load failures are rethrown unchecked, so construction either yields a layout or
            // throws.
            throw new RuntimeException(e);
        }
    }


    public Parent getLayout() {
        return layout;
    }

    public T getController() {
        return controller;
    }
}
