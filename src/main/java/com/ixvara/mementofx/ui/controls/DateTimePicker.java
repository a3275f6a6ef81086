package com.ixvara.mementofx.ui.controls;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * DatePicker that edits a date and a time. The calendar popup picks the date and keeps the time of
 * the current value; the time is typed in the editor, in the locale's short date and the given
 * time style (MEDIUM shows seconds, SHORT shows hours and minutes). dateTimeValue holds the full
 * value; the inherited value holds its date only.
 */
public class DateTimePicker extends DatePicker {

    private final DateTimeFormatter formatter;
    private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(this, "dateTimeValue");

    public DateTimePicker(LocalDateTime value, FormatStyle timeStyle) {
        formatter = createFormatter(timeStyle);

        setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // The date argument is ignored. The text comes from the full date-time, so it
                // includes the time.
                LocalDateTime dateTime = dateTimeValue.get();
                return dateTime != null ? formatter.format(dateTime) : "";
            }

            @Override
            public LocalDate fromString(String text) {
                if (text == null || text.trim().isEmpty()) {
                    dateTimeValue.set(null);
                    return null;
                }
                try {
                    // Text must hold both date and time in the pattern; a date alone fails to
                    // parse.
                    LocalDateTime dateTime = LocalDateTime.parse(text.trim(), formatter);
                    dateTimeValue.set(dateTime);
                    return dateTime.toLocalDate();
                } catch (DateTimeParseException e) {
                    // Text that does not parse keeps the current value; the editor then shows it
                    // again.
                    return getValue();
                }
            }
        });

        // A date picked in the calendar keeps the current time. When there is no current value,
        // midnight is used.
        valueProperty().addListener((observable, oldValue, date) -> {
            if (date == null) {
                dateTimeValue.set(null);
            } else {
                LocalDateTime current = dateTimeValue.get();
                dateTimeValue.set(LocalDateTime.of(date, current != null ? current.toLocalTime() : LocalTime.MIDNIGHT));
            }
        });

        // setValue may run the value listener, which sets an equal date-time. JavaFX reports no
        // change for an equal value, so the round trip stops there.
        dateTimeValue.addListener((observable, oldValue, dateTime) -> {
            setValue(dateTime != null ? dateTime.toLocalDate() : null);
            // A new time on the same date does not change the date value, so the text is set here.
            getEditor().setText(getConverter().toString(getValue()));
        });

        // Set after the listeners are added, so the date and the editor text follow it. null
        // leaves both empty.
        setDateTimeValue(value);
    }

    /**
     * The year is written in full, and the narrow and no-break spaces of some locales' patterns
     * become plain spaces, so that text typed on a keyboard parses.
     */
    private static DateTimeFormatter createFormatter(FormatStyle timeStyle) {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, timeStyle, IsoChronology.INSTANCE, locale)
                .replaceAll("y+", "y")
                .replace('\u202F', ' ')
                .replace('\u00A0', ' ');
        // Case-insensitive, so "am" and "AM" both parse.
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(locale);
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    public void setDateTimeValue(LocalDateTime dateTimeValue) {
        this.dateTimeValue.set(dateTimeValue);
    }

    public ObjectProperty<LocalDateTime> dateTimeValue() {
        return dateTimeValue;
    }
}
