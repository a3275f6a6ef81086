/*
 * JEval function relativeTimeStr: parses its one argument as a number of seconds. It subtracts
 * that many milliseconds-worth from the current time and passes the result to
 * DurationFormatUtils.formatDurationWords. The result comes back to the evaluator as a string.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class RelativeTimeStrFunction implements Function {

    @Override
    public FunctionResult execute(Evaluator evaluator, String secondsStr) throws FunctionException {
        Double seconds = null;
        try {
            seconds = NumberUtils.createDouble(secondsStr);
        }
        catch (Exception e){
            // Any parse failure becomes a FunctionException that keeps the original exception as
            // its cause.
            throw new FunctionException("Invalid argument.", e);
        }
        String value = "";
        // Zero, negative and NaN values fail this test, which leaves the empty string as the
        // result.
        if (seconds>0) {
            // longValue drops any fraction, so 90.9 is treated as 90 seconds.
            long s = seconds.longValue();
            long currentTime = new Date().getTime();
            currentTime -= s*1000;
            value = DurationFormatUtils.formatDurationWords(currentTime, true, true);
        }

        // result type 1 = string
        return new FunctionResult(value, 1);
    }

    @Override
    public String getName() {
        return "relativeTimeStr";
    }

}
