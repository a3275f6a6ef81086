/*
 * Provides lenient number parsing: a locale-aware double parse and extraction of an integer
 * between two marker characters.
 */
package com.ixvara.mementofx.utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {

    public static Double parseDoubleSafe(String s){
        try {
            // The default locale's format parses the leading number and ignores trailing text, so
            // "12abc" gives 12.0. Unparseable text gives null.
            return NumberFormat.getNumberInstance().parse(s).doubleValue();
        } catch(ParseException nfe) {
        }
        return null;
    }

    /**
     * Uses the last start char and the first end char after it, so "Item (3)" with '(' and ')'
     * gives 3. A missing start, missing end, or non-digit or empty content gives null.
     */
    public static Integer searchIntegerBetweenChars(String src, char start, char end){
        int startIndex = src.lastIndexOf(start) + 1;
        if(startIndex == 0){
            return null;
        }
        int endIndex = src.indexOf(end, startIndex);
        if(endIndex > 0) {
            String numStr = src.substring(startIndex, endIndex);
            if(org.apache.commons.lang3.math.NumberUtils.isDigits(numStr)){
                // toInt yields 0 when the digits overflow an int.
                return org.apache.commons.lang3.math.NumberUtils.toInt(numStr);
            }
        }
        return null;
    }
}
