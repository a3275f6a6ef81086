package com.ixvara.mementofx.utils;

import com.ixvara.resources.CommonStrings;

import java.text.Collator;
import java.util.function.Function;

import javafx.util.StringConverter;

import org.apache.commons.validator.routines.EmailValidator;

public class TextUtils {

    /**
     * Compares by the default locale's collator; null sorts before any text.
     */
    public static int compareWithCollator(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // Two nulls compare equal.
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        // The collator is fetched on each call, so a later change of the default locale applies at
        // once.
        return Collator.getInstance().compare(s1, s2);
    }

    /**
     * One-way converter: toString hands every value, null included, to the function; fromString
     * yields null.
     */
    public static <T> StringConverter<T> creteStringConverter(Function<T, String> toString) {
        return new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return toString.apply(object);
            }

            @Override
            public T fromString(String string) {
                // Text typed into a control using this converter never turns back into a value.
                return null;
            }
        };
    }

    /**
     * Like creteStringConverter, but null shows as an empty string without calling the function.
     */
    public static <T> StringConverter<T> creteNullSafeStringConverter(Function<T, String> toString) {
        return creteStringConverter(object -> object != null ? toString.apply(object) : "");
    }

    /**
     * The count with its word, e.g. plural("entries.count", 5) gives "5 entries".
     * The strings bundle holds two forms per key: key + ".one" for 1 and key + ".other" for any
     * other count, each a format with %d for the count (entries.count.one=%d entry,
     * entries.count.other=%d entries).
     */
    public static String plural(String key, long number) {
        // Only exactly 1 takes ".one"; 0 and negative counts use ".other", e.g. "0 entries".
        return String.format(CommonStrings.getString(key + (number == 1 ? ".one" : ".other")), number);
    }

    public static boolean validateEmail(String email) {
        return EmailValidator.getInstance().isValid(email);
    }
}
