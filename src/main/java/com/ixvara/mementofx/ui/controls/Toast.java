package com.ixvara.mementofx.ui.controls;

import java.util.LinkedList;
import java.util.Queue;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Short message shown over the bottom of a container, then faded out. Messages queued while one is
 * showing follow it in order. The toast adds itself to the container; in a StackPane it sits at the
 * bottom center. It never takes mouse input, so the controls under it stay usable.
 */
public class Toast extends StackPane {

    private static final Duration FADE_DURATION = Duration.millis(300);

    private final Queue<ToastEvent> queue = new LinkedList<>();
    /**
     * True from the start of the first message until the queue runs empty.
     */
    private boolean showing = false;

    public Toast(Pane container) {
        getStyleClass().add("toast");
        // The maximum is the preferred size, so the StackPane does not stretch the toast over the
        // container.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setMouseTransparent(true);
        setVisible(false);
        StackPane.setAlignment(this, Pos.BOTTOM_CENTER);
        StackPane.setMargin(this, new Insets(0, 0, 20, 0));
        container.getChildren().add(this);
    }

    public void enqueue(ToastEvent event) {
        queue.add(event);
        // While a message shows, new ones only wait; the finish handler calls showNext.
        if (!showing) {
            showNext();
        }
    }

    private void showNext() {
        ToastEvent event = queue.poll();
        if (event == null) {
            showing = false;
            setVisible(false);
            return;
        }
        showing = true;

        getChildren().setAll(event.getContent());
        if (event.getPseudoClass() != null) {
            pseudoClassStateChanged(event.getPseudoClass(), true);
        }
        // Opacity goes to 0 before the toast is made visible, so it does not flash at full
        // opacity.
        setOpacity(0);
        setVisible(true);
        // Stays above children added to the container later.
        toFront();

        FadeTransition fadeIn = new FadeTransition(FADE_DURATION, this);
        fadeIn.setToValue(1);
        FadeTransition fadeOut = new FadeTransition(FADE_DURATION, this);
        fadeOut.setToValue(0);

        // FadeTransition starts from the current opacity, so a message takes 300 ms plus its
        // timeout plus 300 ms.
        SequentialTransition transition = new SequentialTransition(fadeIn, new PauseTransition(event.getTimeout()), fadeOut);
        transition.setOnFinished(e -> {
            // Cleared before the next message, so one message's style does not carry over.
            if (event.getPseudoClass() != null) {
                pseudoClassStateChanged(event.getPseudoClass(), false);
            }
            showNext();
        });
        transition.play();
    }

    /**
     * One message: its node, how long it stays fully shown, and an optional pseudo class set on
     * the toast while it shows (null for none).
     */
    public static class ToastEvent {
        private final Node content;
        private final Duration timeout;
        private final PseudoClass pseudoClass;

        public ToastEvent(Node content, Duration timeout, PseudoClass pseudoClass) {
            this.content = content;
            this.timeout = timeout;
            this.pseudoClass = pseudoClass;
        }

        public Node getContent() {
            return content;
        }

        public Duration getTimeout() {
            return timeout;
        }

        public PseudoClass getPseudoClass() {
            return pseudoClass;
        }
    }
}
