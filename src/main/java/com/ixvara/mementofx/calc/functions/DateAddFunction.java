/*
 * Implements the dateadd expression function, which shifts a date given in Unix seconds by
 * calendar amounts and returns the result in seconds. Four arguments add days, months and years;
 * seven add seconds, minutes, hours, days, months and years.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class DateAddFunction implements Function {

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {

        ArrayList argumentValues = FunctionHelper.getDoubles(arguments, ',');
        if (argumentValues.size() == 4) {
            // Arguments arrive as doubles; the date is truncated to whole seconds and scaled to
            // milliseconds for Calendar.
            long date = ((Double)argumentValues.get(0)).longValue() * 1000;
            return formatResult(addDate(date, argumentValues));
        } else if (argumentValues.size() == 7) {
            long date = ((Double)argumentValues.get(0)).longValue() * 1000;
            return formatResult(addDateTime(date, argumentValues));
        }
        throw new FunctionException("4 (date field, days, months, years) or 7  (date field, seconds, minutes, hours, days, months, years) arguments are required.");
    }

    /**
     * Adds units in a fixed order, days, then months, then years, in the default time zone;
     * Calendar clamps the day, so Jan 30 plus one day and one month lands on the last day of
     * February.
     */
    private Date addDate(long srcDate, ArrayList argumentValues) {

        int days  = ((Double)argumentValues.get(1)).intValue();
        int months = ((Double)argumentValues.get(2)).intValue();
        int years = ((Double)argumentValues.get(3)).intValue();

        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(srcDate);
        c.add( Calendar.DAY_OF_MONTH, days);
        c.add( Calendar.MONTH, months);
        c.add( Calendar.YEAR, years);

        return c.getTime();
    }

    /**
     * Works like addDate with seconds, minutes and hours added first; fractional amounts are
     * truncated toward zero by intValue.
     */
    private Date addDateTime(long srcDate, ArrayList argumentValues) {

        int sec    = ((Double)argumentValues.get(1)).intValue();
        int minutes = ((Double)argumentValues.get(2)).intValue();
        int hours = ((Double)argumentValues.get(3)).intValue();
        int days = ((Double)argumentValues.get(4)).intValue();
        int months = ((Double)argumentValues.get(5)).intValue();
        int years = ((Double)argumentValues.get(6)).intValue();

        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(srcDate);
        c.add(Calendar.SECOND, sec);
        c.add(Calendar.MINUTE, minutes);
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.add( Calendar.DAY_OF_MONTH, days);
        c.add( Calendar.MONTH, months);
        c.add( Calendar.YEAR, years);

        return c.getTime();
    }


    /**
     * Drops milliseconds by integer division to return whole Unix seconds.
     */
    private FunctionResult formatResult(Date date) throws FunctionException {
        // result type 0: numeric
        return new FunctionResult(String.valueOf(date.getTime() / 1000), 0);
    }

    @Override
    public String getName() {
        return "dateadd";
    }
}
