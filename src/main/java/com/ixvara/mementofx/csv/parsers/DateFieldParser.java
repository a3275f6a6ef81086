/*
 * Turns text or a script date into a temporal value and hands it to a saver supplied by the
 * caller. Empty input saves null. Numeric input is read as epoch milliseconds in the system time
 * zone. Any other text is parsed with a pattern built from the options' date format. Script dates
 * are first reduced to their millisecond value, so they take the numeric path.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DateFieldParser implements IFieldParser<DateFieldFormatter.DateFieldFormatterOptions> {

    private BiConsumer<EntryField, TemporalAccessor> dateSaver;

    public DateFieldParser(BiConsumer<EntryField, TemporalAccessor> dateSaver) {
        this.dateSaver = dateSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object date) throws FieldParseException {
        Date jsDate = ScriptUtils.toDate(date);
        if (jsDate != null) {
            parse(field, String.valueOf(jsDate.getTime()), getDefaultParserOptions());
        }
        else {
            parse(field, javaScriptObjectToString(date), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String sourceValue, DateFieldFormatter.DateFieldFormatterOptions options) throws FieldParseException {
        try {
            if (StringUtils.isEmpty(sourceValue)) {
                dateSaver.accept(field, null);
            } else if (NumberUtils.isNumber(sourceValue)) {
                long mills = NumberUtils.createNumber(sourceValue).longValue();
                dateSaver.accept(field, LocalDateTime.ofInstant(Instant.ofEpochMilli(mills), ZoneId.systemDefault()));
            } else {
                DateTimeFormatter formatter = getFormatter(options);
                dateSaver.accept(field, formatter.parse(sourceValue));
            }
        }
        catch (Exception ex) {
            // Any failure, including a pattern mismatch or an exception from the saver, is
            // rethrown as FieldParseException carrying the original message.
            throw new FieldParseException(ex.getLocalizedMessage(), ex);
        }
    }

    protected DateTimeFormatter getFormatter(DateFieldFormatter.DateFieldFormatterOptions options) {
        // The optional sections let a time follow the date: with format dd.MM.yyyy, text ending in
        // " 10:30" or "T10:30", optionally followed by ":15" seconds, also matches.
        return DateTimeFormatter.ofPattern(options.format + "[ HH:mm]['T'HH:mm][:ss]");
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(true, false);
    }

}
