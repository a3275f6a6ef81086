package com.ixvara.droidbase.script.js;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Conversions of values that scripts pass to Java.
 */
public class ScriptUtils {

    /**
     * A script array (or a wrapped Java list) as a list of its items; null for any other value.
     */
    public static List<Object> toList(Object value) {
        if (value instanceof Wrapper) {
            // Unwrapped first, so a Java object passed through a script wrapper is handled like
            // the bare object.
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof List) {
            // Script arrays pass this test because Rhino's NativeArray implements List. The copy
            // keeps later changes apart.
            return new ArrayList<Object>((List<?>) value);
        }
        return null;
    }

    /**
     * A script Date (or a wrapped Java date) as a Date; null for any other value and for an
     * invalid date.
     */
    public static Date toDate(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
            // Converts through the Date's value, in milliseconds since the epoch; an invalid date
            // gives NaN.
            double time = ScriptRuntime.toNumber(value);
            // The fraction is cut off, e.g. 1500.7 becomes 1500 ms.
            return Double.isNaN(time) ? null : new Date((long) time);
        }
        return null;
    }

    /**
     * Each item converted as JavaScript converts it to a string.
     */
    public static List<String> toStringList(List<?> list) {
        List<String> result = new ArrayList<>();
        for (Object item : list) {
            // Null becomes "null" and undefined becomes "undefined", as in JavaScript.
            result.add(Context.toString(item));
        }
        return result;
    }
}
