/*
 * Day-view entry that carries a colour into a custom skin. The skin colours the border and a
 * lightened background with it. It switches the time and title labels to light-style classes when
 * the colour is not dark.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.DayEntryView;
import com.ixvara.mementofx.utils.ColorUtils;

import impl.com.calendarfx.view.DayEntryViewSkin;

import javafx.scene.control.Skin;
import javafx.scene.paint.Color;

public class LibraryDayEntryView extends DayEntryView {

    /**
     * Kept so that createDefaultSkin, which JavaFX calls after construction, can hand it to the
     * skin.
     */
    private Color color;

    public LibraryDayEntryView(Entry<?> entry, Color color) {
        super(entry);
        this.color = color;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new LibraryDayEntryViewSkin(this, color);
    }

    private static class LibraryDayEntryViewSkin extends DayEntryViewSkin {

        private boolean darkBackground;

        public LibraryDayEntryViewSkin(DayEntryView dayEntryView, Color color) {
            super(dayEntryView);
            String normalColorHex = "#"+ColorUtils.getHexString(color);
            darkBackground = ColorUtils.isColorDark(color);
            // The border uses the colour as given, and the background derives a lighter tone from
            // it. Dark colours are lifted by 70 percent and light ones by 50 percent.
            dayEntryView.setStyle("-fx-border-color:"+normalColorHex+";-fx-background-color:derive( "+normalColorHex+", " + (darkBackground?"70":"50") + "%)");
            // Uses ColorUtils.isColorDark on the original colour, not on the derived background.
            if (!darkBackground) {
                startTimeLabel.getStyleClass().add("light-style-entry-time-label");
                titleLabel.getStyleClass().add("light-style-entry-title-label");
            }
        }
    }
}
