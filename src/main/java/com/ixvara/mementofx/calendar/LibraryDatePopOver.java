/*
 * Builds the year page's date popover content from the entries of every calendar the control shows
 * on one date. The constructor first lets DatePopOver set its stock content, then collects the
 * sorted entries through findEntries. When there are any, it replaces that content with a column
 * of rows. Each row holds the title with a dot coloured by the supplied function, and the start
 * time or full-day text on the right.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.Messages;
import com.calendarfx.view.popover.DatePopOver;
import com.ixvara.mementofx.utils.ColorUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Date details popover of the year page. It lists the date's entries like the CalendarFX popover
 * does, with the same style classes, but each entry's dot takes the entry's own colour instead of
 * its calendar's. A date without entries keeps the stock "no entries" content.
 */
public class LibraryDatePopOver extends DatePopOver {

    public LibraryDatePopOver(DateControl dateControl, LocalDate date, Function<Entry<?>, Color> colorGetter) {
        super(dateControl, date);

        List<Entry<?>> entries = findEntries(dateControl, date);
        // The super constructor has already set the stock content, so returning here keeps it for
        // an empty date.
        if (entries.isEmpty()) {
            return;
        }

        VBox entriesPane = new VBox();
        entriesPane.getStyleClass().add("entries-pane");
        entriesPane.setMinSize(0, 0);
        entriesPane.setAlignment(Pos.TOP_LEFT);

        DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
        for (Entry<?> entry : entries) {
            Label title = new Label(entry.getTitle());
            title.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            title.getStyleClass().add("title");

            Circle dot = new Circle(2.5);
            // The dot's colour comes from colorGetter for each entry; the hex string gets a "#"
            // prefix to form a CSS colour. It is used as both fill and stroke so the small circle
            // shows one solid colour.
            String colorHex = "#" + ColorUtils.getHexString(colorGetter.apply(entry));
            dot.setStyle("-fx-fill:" + colorHex + ";-fx-stroke:" + colorHex);
            title.setGraphic(dot);

            // The start is moved into the control's zone before formatting, so the shown time
            // matches the zone the calendar view uses.
            Label time = new Label(entry.isFullDay() ? Messages.getString("EntriesPane.FULL_DAY") :
                    timeFormatter.format(entry.getStartAsZonedDateTime().withZoneSameInstant(dateControl.getZoneId())));
            time.getStyleClass().add("time");

            BorderPane row = new BorderPane();
            row.getStyleClass().add("entry");
            BorderPane.setAlignment(title, Pos.CENTER_LEFT);
            BorderPane.setAlignment(time, Pos.CENTER_RIGHT);
            row.setCenter(title);
            row.setRight(time);
            entriesPane.getChildren().add(row);
        }

        // This runs only when at least one entry was found.
        setContentNode(entriesPane);
    }

    /**
     * The entries of all calendars of the control on that date, in entry order.
     */
    private static List<Entry<?>> findEntries(DateControl dateControl, LocalDate date) {
        List<Entry<?>> entries = new ArrayList<>();
        for (CalendarSource source : dateControl.getCalendarSources()) {
            for (Calendar<?> calendar : source.getCalendars()) {
                // The returned map is keyed by date, and a calendar with nothing on that day may
                // have no key, so null lists are skipped.
                List<Entry<?>> calendarEntries = calendar.findEntries(date, date, dateControl.getZoneId()).get(date);
                if (calendarEntries != null) {
                    entries.addAll(calendarEntries);
                }
            }
        }
        // Sorting after collecting merges the lists of several calendars into one ordered
        // sequence.
        Collections.sort(entries);
        return entries;
    }
}
