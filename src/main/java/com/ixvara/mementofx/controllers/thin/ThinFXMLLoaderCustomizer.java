package com.ixvara.mementofx.controllers.thin;

import javafx.fxml.FXMLLoader;

public class ThinFXMLLoaderCustomizer {
    public void customize(FXMLLoader fxmlLoader) {

    }
}
