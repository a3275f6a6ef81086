/*
 * Builds a toast event whose content is a label with the jfx-snackbar-toast style class, shown for
 * a number of seconds that defaults to 3.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.ui.controls.Toast;

import javafx.scene.control.Label;
import javafx.util.Duration;

public class ToastMessageBuilder {
    private String message;
    /**
     * Measured in seconds and converted by Duration.seconds in build.
     */
    private double duration = 3.0;

    public ToastMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastMessageBuilder setDuration(double duration) {
        this.duration = duration;
        return this;
    }

    public Toast.ToastEvent build() {
        // Each build call makes a new Label, so one builder can produce several events.
        Label label = new Label(this.message);
        label.getStyleClass().add("jfx-snackbar-toast");
        return new Toast.ToastEvent(label, Duration.seconds(duration), null);
    }
}
