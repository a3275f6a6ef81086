/*
 * Gives a canvas for freehand drawing sized and colored from the paint options, and returns what
 * was drawn as an image. setPaintOptions must be called first, since it sizes the canvas, fills
 * the background and installs the mouse handlers.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.fields.PaintFieldController;
import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class PaintDialogController {

    public Canvas drawArea;

    PaintFieldController.PaintOptions paintOptions;

    private GraphicsContext graphicContext;

    public void setPaintOptions(PaintFieldController.PaintOptions paintOptions) {
        this.paintOptions = paintOptions;

        drawArea.setHeight(paintOptions._height);
        drawArea.setWidth(paintOptions._width);

        graphicContext = drawArea.getGraphicsContext2D();
        // The fill color is used only for the background rectangle below.
        graphicContext.setFill(ColorUtils.colorFromInt(paintOptions._backgroundColor));
        graphicContext.setStroke(Color.RED);
        graphicContext.setStroke(ColorUtils.colorFromInt(paintOptions._paintColor));
        // Fills the whole canvas, so the snapshot has the background color and is not transparent.
        graphicContext.fillRect(0, 0, paintOptions._width, paintOptions._height);
        graphicContext.setLineWidth(paintOptions._paintWidth);

        // Each press starts a new path at the pointer, so separate strokes are not joined
        // together.
        drawArea.setOnMousePressed(event -> {
            graphicContext.beginPath();
            graphicContext.moveTo(event.getX(), event.getY());
        });

        // Each drag adds a segment and strokes the whole current path again.
        drawArea.setOnMouseDragged(event -> {
            graphicContext.lineTo(event.getX(), event.getY());
            graphicContext.stroke();
        });

        drawArea.setOnMouseReleased(event -> graphicContext.stroke());
    }

    /**
     * A snapshot with null parameters and no target image returns a new image of the canvas.
     */
    public WritableImage getImage() {
        return drawArea.snapshot(null, null);
    }
}
