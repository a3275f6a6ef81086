package com.ixvara.mementofx.ui.controls;

import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

/**
 * Shows HTML in a web view whose height follows its content, so the page never scrolls on its own
 * and the surrounding layout scrolls instead. The height is measured again when the width
 * changes, since the text then wraps differently.
 */
public class WebViewFitContent extends StackPane {

    /**
     * Bottom of the body's content in page coordinates. Measured on the content rather than on the
     * document, whose height never drops below the view's own height.
     */
    private static final String CONTENT_HEIGHT_SCRIPT =
            "(function(){var r=document.createRange();r.selectNodeContents(document.body);" +
            "return r.getBoundingClientRect().bottom+window.pageYOffset;})()";

    /**
     * Room for the body's default bottom margin.
     */
    private static final double BOTTOM_PADDING = 16;

    private final WebView webView = new WebView();

    public WebViewFitContent(String content) {
        // Small preferred sizes let the view take the width of its container and start low.
        webView.setPrefWidth(100);
        webView.setPrefHeight(10);
        webView.setMinHeight(10);

        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                fitHeight();
            }
        });
        // A new width wraps the text differently. Calls made before the load succeeds do nothing.
        webView.widthProperty().addListener((observable, oldValue, newValue) -> fitHeight());

        webView.getEngine().loadContent(content != null ? content : "");
        getChildren().add(webView);
    }

    private void fitHeight() {
        // The script runs only on a fully loaded page.
        if (webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) {
            return;
        }
        Object height = webView.getEngine().executeScript(CONTENT_HEIGHT_SCRIPT);
        // Anything other than a number leaves the size as it is.
        if (height instanceof Number) {
            // Example: a bottom of 123.4 gives 124 + 16 = 140.
            double prefHeight = Math.ceil(((Number) height).doubleValue()) + BOTTOM_PADDING;
            webView.setPrefHeight(prefHeight);
            // The minimum height is set too, so a parent cannot squeeze the view and make the page
            // scroll itself.
            webView.setMinHeight(prefHeight);
        }
    }
}
