package com.ixvara.mementofx.ui.controls;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Lets the user resize a region by dragging its right or bottom edge. The mouse events are caught
 * as filters, so the edge also works over children that take the mouse themselves, such as a web
 * view; events inside the edge strip are consumed.
 */
public class DragNodeResizer {

    /**
     * Width in pixels of the strip along the edge that starts a resize.
     */
    private static final int RESIZE_MARGIN = 6;

    /**
     * One resizer per region, kept alive by the filters that reference its methods.
     */
    private final Region region;
    private final boolean resizeWidth;
    private final boolean resizeHeight;

    private boolean draggingWidth;
    private boolean draggingHeight;
    private double startX;
    private double startY;
    private double startWidth;
    private double startHeight;

    private DragNodeResizer(Region region, boolean resizeWidth, boolean resizeHeight) {
        this.region = region;
        this.resizeWidth = resizeWidth;
        this.resizeHeight = resizeHeight;
    }

    /**
     * resizeWidth enables the right edge, resizeHeight the bottom edge.
     */
    public static void makeResizable(Region region, boolean resizeWidth, boolean resizeHeight) {
        DragNodeResizer resizer = new DragNodeResizer(region, resizeWidth, resizeHeight);
        region.addEventFilter(MouseEvent.MOUSE_MOVED, resizer::mouseMoved);
        region.addEventFilter(MouseEvent.MOUSE_PRESSED, resizer::mousePressed);
        region.addEventFilter(MouseEvent.MOUSE_DRAGGED, resizer::mouseDragged);
        region.addEventFilter(MouseEvent.MOUSE_RELEASED, resizer::mouseReleased);
    }

    private boolean inWidthZone(MouseEvent event) {
        // The strip lies inside the edge. With a width of 200, x must be above 194.
        return resizeWidth && event.getX() > region.getWidth() - RESIZE_MARGIN;
    }

    private boolean inHeightZone(MouseEvent event) {
        return resizeHeight && event.getY() > region.getHeight() - RESIZE_MARGIN;
    }

    private void mouseMoved(MouseEvent event) {
        // The cursor stays fixed during a drag, even when the pointer leaves the strip.
        if (draggingWidth || draggingHeight) {
            return;
        }
        boolean width = inWidthZone(event);
        boolean height = inHeightZone(event);
        region.setCursor(width && height ? Cursor.SE_RESIZE : width ? Cursor.E_RESIZE : height ? Cursor.S_RESIZE : Cursor.DEFAULT);
    }

    private void mousePressed(MouseEvent event) {
        // A press outside the strips leaves both flags false and is not consumed, so children get
        // it.
        draggingWidth = inWidthZone(event);
        draggingHeight = inHeightZone(event);
        if (draggingWidth || draggingHeight) {
            // Region-local coordinates. The left and top edges stay put, so later x values measure
            // the drag. Pressed at x 197 with a width of 200, a drag to x 247 gives a preferred
            // width of 250.
            startX = event.getX();
            startY = event.getY();
            startWidth = region.getWidth();
            startHeight = region.getHeight();
            event.consume();
        }
    }

    private void mouseDragged(MouseEvent event) {
        if (!draggingWidth && !draggingHeight) {
            return;
        }
        // The size never goes below the strip itself, so the edge can always be caught again.
        if (draggingWidth) {
            // The floor is 12 pixels, twice the strip.
            region.setPrefWidth(Math.max(RESIZE_MARGIN * 2, startWidth + event.getX() - startX));
        }
        if (draggingHeight) {
            region.setPrefHeight(Math.max(RESIZE_MARGIN * 2, startHeight + event.getY() - startY));
        }
        event.consume();
    }

    private void mouseReleased(MouseEvent event) {
        if (draggingWidth || draggingHeight) {
            draggingWidth = false;
            draggingHeight = false;
            // Reset even over the strip; the next move sets the resize cursor again.
            region.setCursor(Cursor.DEFAULT);
            event.consume();
        }
    }
}
