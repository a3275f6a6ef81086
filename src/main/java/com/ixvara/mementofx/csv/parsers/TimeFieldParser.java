/*
 * Turns script values or text into a time of day and hands it to a saver supplied by the caller,
 * which decides where the field keeps it. Script numbers are read as epoch milliseconds and other
 * script values go through date conversion; anything that yields no date is turned into text and
 * parsed like a cell.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class TimeFieldParser implements IFieldParser {
    /**
     * Receives the field together with the parsed time, or null when the text was empty.
     */
    private BiConsumer<EntryField, TemporalAccessor> timeSaver;


    public TimeFieldParser(BiConsumer<EntryField, TemporalAccessor> timeSaver){
        this.timeSaver = timeSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        Date date = value instanceof Number ? new Date(((Number)value).longValue()) : ScriptUtils.toDate(value);

        if (date != null){
            Calendar cal = DateUtils.toCalendar(date);
            // Only hour, minute and second from a Calendar in the default time zone are kept; the
            // date part is dropped.
            timeSaver.accept(field, LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
        } else {
            // Values that give no date are turned into text and parsed with default options, so a
            // string like "14:05" still works.
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        try {
            // The pattern accepts "09:30" or "09:30:15", since seconds are optional; null or empty
            // text saves null.
            timeSaver.accept(field, StringUtils.isEmpty(value) ? null : DateTimeFormatter.ofPattern("HH:mm[:ss]").parse(value));
        } catch (Exception e){
            throw new IFieldParser.FieldParseException(e.getLocalizedMessage(), e);
        }
    }
}
