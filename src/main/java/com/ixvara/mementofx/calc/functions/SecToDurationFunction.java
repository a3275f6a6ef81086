/*
 * JEval function formatDuration: turns a number of seconds into a clock-style duration string.
 * Minutes and seconds are shown below one hour, and hours are added from one hour up.
 */
package com.ixvara.mementofx.calc.functions;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class SecToDurationFunction implements Function {

    @Override
    public String getName() {
        return "formatDuration";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String secondsStr) throws FunctionException {
        Double seconds;
        try {
            seconds = Double.parseDouble(secondsStr);
        } catch (final Exception ex) {
            // The cause is not attached, so the message carries the offending text.
            throw new FunctionException("Invalid argument: " + secondsStr);
        }
        String pattern = "mm:ss";
        // 125 seconds stays on mm:ss and gives 02:05. From 3600 upward the hours field is added,
        // so 3725 gives 01:02:05.
        if (seconds>=3600){
            pattern = "HH:mm:ss";
        }
        // Fractional seconds are truncated before the conversion to milliseconds.
        String value = DurationFormatUtils.formatDuration(seconds.longValue()*1000, pattern);
        // result type 1 = string
        return new FunctionResult(value, 1);
    }
}
