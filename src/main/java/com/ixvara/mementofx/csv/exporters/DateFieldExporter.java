/*
 * Formats a date field for CSV using the patterns held in its DateFieldFormatter options, with a
 * time part added when includeTime is set. The date value comes from the extractor function given
 * at construction, so one class can serve different fields that hold dates.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

public class DateFieldExporter implements IFieldExporter<DateFieldFormatter.DateFieldFormatterOptions> {
    private boolean includeTime;
    private Function<EntryField,TemporalAccessor> dateExtractor;

    public DateFieldExporter(boolean includeTime, Function<EntryField, TemporalAccessor> dateExtractor) {
        this.includeTime = includeTime;
        this.dateExtractor = dateExtractor;
    }

    @Override
    public String format(EntryField field, DateFieldFormatter.DateFieldFormatterOptions options) {

        // The pattern is the date format, plus a space and the time format when includeTime is
        // set; the default options give "dd.MM.yyyy HH:mm". A pattern asking for fields the
        // extracted value lacks throws at format time.
        return DateTimeFormatter.ofPattern(options.format + (includeTime ? " "+options.timeFormat : "")).format(dateExtractor.apply(field));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // Date choice is always offered, and the time choice only when this exporter includes
        // time.
        return new DateFieldFormatter(true, includeTime);
    }
}
