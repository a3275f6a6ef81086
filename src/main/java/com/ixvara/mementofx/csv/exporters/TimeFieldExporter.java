/*
 * Writes a time value as hours and minutes, using an extractor function given at construction to
 * pull the time out of the field. No formatter is attached, so this field type has no user
 * options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

public class TimeFieldExporter implements IFieldExporter {
    /**
     * Fixed 24-hour pattern shared by all instances; seconds are dropped.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

    private Function<EntryField,TemporalAccessor> dateExtractor;

    public TimeFieldExporter(Function<EntryField, TemporalAccessor> dateExtractor) {
        this.dateExtractor = dateExtractor;
    }

    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        // Throws if the extracted value has no hour or minute field.
        return formatter.format(dateExtractor.apply(field));
    }
}
