/*
 * Month-view entry that carries a colour into a custom skin. The skin paints the entry's dot in
 * that colour.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.MonthEntryView;
import com.ixvara.mementofx.utils.ColorUtils;

import impl.com.calendarfx.view.MonthEntryViewSkin;

import javafx.scene.control.Skin;
import javafx.scene.paint.Color;

public class LibraryMonthEntryView extends MonthEntryView {

    /**
     * Stored so the lazily created skin can read it in createDefaultSkin.
     */
    private Color color;

    public LibraryMonthEntryView(Entry<?> entry, Color color) {
        super(entry);
        this.color = color;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new LibraryMonthEntryViewSkin(this, color);
    }

    private static class LibraryMonthEntryViewSkin extends MonthEntryViewSkin {

        public LibraryMonthEntryViewSkin(MonthEntryView view, Color color) {
            super(view);
            String normalColorHex = "#"+ColorUtils.getHexString(color);
            // colorDot is the superclass skin's marker; one colour serves for both fill and
            // stroke.
            colorDot.setStyle("-fx-fill:"+normalColorHex+";-fx-stroke:"+normalColorHex);
        }

    }
}
