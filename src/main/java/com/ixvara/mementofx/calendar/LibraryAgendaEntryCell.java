/*
 * Agenda list cell that recolours each entry's marker. The colour comes from a caller-supplied
 * function evaluated per entry.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.AgendaView;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class LibraryAgendaEntryCell extends AgendaView.AgendaEntryCell {
    private java.util.function.Function<Entry<?>, Color> colorGetter;

    public LibraryAgendaEntryCell(AgendaView agendaView, Function<Entry<?>, Color> colorGetter) {
        super(agendaView);
        this.colorGetter = colorGetter;
    }

    @Override
    protected Node createEntryGraphic(Entry<?> entry) {
        // The cast requires that the superclass graphic is a Circle; any other node type throws
        // ClassCastException.
        Circle circle = (Circle) super.createEntryGraphic(entry);
        String normalColorHex = "#"+ColorUtils.getHexString(colorGetter.apply(entry));
        // Fill and stroke share one colour. The inline style takes precedence over stylesheet
        // rules for these properties.
        circle.setStyle("-fx-fill:"+normalColorHex+";-fx-stroke:"+normalColorHex);
        return circle;
    }
}
