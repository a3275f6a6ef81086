/*
 * Checks that a theme font chosen in the user config reaches a label once the app's theme is
 * applied to a scene and CSS is computed, for a family name containing a space.
 */
package com.ixvara.mementofx.ui.theme;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MementoThemeSettingsTest {

    @Test
    void chosenThemeFontWithASpaceInItsNameIsApplied() throws Throwable {
        MementoTestSupport.start(true);
        MementoTestSupport.onFx(() -> {
            // a family of the bundled fonts, as the font dialog hands it on
            MementoApp.app.getUserConfigHelper().setThemeFont(Font.font("Roboto Light"));
            Label label = new Label("Title");
            Scene scene = new Scene(new StackPane(label));
            MementoApp.app.initTheme(scene);
            // applyCss resolves the styles that initTheme set up before the label's font is read.
            scene.getRoot().applyCss();
            assertEquals("Roboto Light", label.getFont().getFamily());
        });
    }
}
