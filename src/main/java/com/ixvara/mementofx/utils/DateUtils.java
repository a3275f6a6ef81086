/*
 * Holds date helpers: splitting a millisecond duration across only the time units a caller shows,
 * building a calendar, and truncating a date to the start of its week.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.units.TimeUnits;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.Function;

public class DateUtils {

    /**
     * Units are filled greedily from largest to smallest visible unit, and a hidden unit's share
     * rolls into the next smaller visible one. For example, 90061001 ms gives 1 d, 1 h, 1 min, 1
     * s, 1 ms; with DAY hidden, hours becomes 25. With MILLISECOND hidden, the leftover
     * milliseconds are dropped.
     */
    public static int[] splitDurationByUnits(long duration, Function<TimeUnits, Boolean> unitVisibleFunction){
        int days=0, hours=0, minutes=0, seconds=0, milliseconds=0;

        if(unitVisibleFunction.apply(TimeUnits.DAY)){
            // The int cast truncates toward zero, so partial days stay in duration for the smaller
            // units.
            days = (int)(duration / 86400000l);
            duration -= days * 86400000l;
        }
        if(unitVisibleFunction.apply(TimeUnits.HOUR)){
            hours = (int)(duration / 3600000l);
            duration -= hours * 3600000l;
        }
        if(unitVisibleFunction.apply(TimeUnits.MINUTE)){
            minutes = (int)(duration / 60000l);
            duration -= minutes * 60000l;
        }
        if(unitVisibleFunction.apply(TimeUnits.SECOND)){
            seconds = (int)(duration / 1000l);
            duration -=  seconds * 1000l;
        }
        if(unitVisibleFunction.apply(TimeUnits.MILLISECOND)){
            milliseconds =  (int)duration;
        }

        // The array is ordered smallest unit first: [ms, s, min, h, d].
        return new int[]{milliseconds, seconds, minutes, hours, days};
    }


    public static Calendar createCalendar(Date date){
        // The calendar uses the default time zone and locale.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    public static Date truncateByWeekOfYear(Date date){
        Calendar cal = createCalendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        // Done after zeroing the time, this moves to the locale's first day of the same week,
        // giving midnight at the week start.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        return cal.getTime();
    }
}
