/*
 * Defines how an imported text value or a script value becomes a field's content, with options
 * typed by the matching formatter. By default a script value is converted to its string form and
 * passed to parse with the default options. parseArray splits one cell into several fresh default
 * fields.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;

public interface IFieldParser<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {

    void parse(EntryField field, String sourceValue, T options) throws FieldParseException;

    default void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        parse(field, this.javaScriptObjectToString(value), getDefaultParserOptions());
    }

    default String javaScriptObjectToString(Object value) {
        return value != null ? Context.toString(value) : null;
    }

    default List<EntryField> parseArray(FieldTemplate template, String sourceValue, T options) {
        // The split breaks only on commas followed by an even number of double quotes, so commas
        // inside quotes are kept: a,"b,c" gives two items.
        return Stream.of(sourceValue.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)")).map(item -> {
            EntryField attr = EntryField.createDefault(template);
            if (StringUtils.isNotEmpty(item)) {
                try {
                    parse(attr, item, options);
                } catch (FieldParseException ignore) {
                }
            }
            return attr;
        }).collect(Collectors.toList());
    }

    class FieldParseException extends Exception {
        public FieldParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public FieldParseException(Throwable cause) {
            super(cause);
        }

        public FieldParseException(String message) {
            super(message);
        }
    }

}
