package com.ixvara.mementofx.calc.functions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Whole calendar days from the first date to the second, both in seconds since the epoch. Days are
 * counted on the local calendar, so a DST change does not cut a day short; the result is negative
 * when the second date is earlier.
 */
public class DaysBetweenFunction implements Function {

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {

        // Arguments are comma-separated numbers; any count but two, including none, is refused.
        ArrayList argumentValues = FunctionHelper.getDoubles(arguments, ',');
        if (argumentValues.size() != 2) {
            throw new FunctionException("2 arguments (start date, end date) are required.");
        }

        LocalDate start = toLocalDate((Double) argumentValues.get(0));
        LocalDate end = toLocalDate((Double) argumentValues.get(1));

        // result type 0: numeric
        return new FunctionResult(String.valueOf(ChronoUnit.DAYS.between(start, end)), 0);
    }

    private LocalDate toLocalDate(Double seconds) {
        // Fractions of a second are dropped and the date is read in the system time zone, so
        // results can differ between machines; in UTC, 0 and 86400 give one day.
        return Instant.ofEpochMilli(seconds.longValue() * 1000).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public String getName() {
        return "daysbetween";
    }
}
