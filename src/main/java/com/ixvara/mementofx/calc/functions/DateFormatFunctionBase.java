/*
 * Base for expression functions that turn one numeric argument of Unix seconds into formatted date
 * text; subclasses supply only formatDate.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

public abstract class DateFormatFunctionBase implements Function {

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {

        // Any parse failure, including a comma-separated list of several arguments, becomes a
        // FunctionException.
        Double seconds;
        try {
            seconds = Double.parseDouble(arguments);
        } catch (Exception e) {
            throw new FunctionException("Invalid argument: " + arguments);
        }

        // Fractional seconds survive the scaling, so 1.5 becomes 1500 milliseconds.
        Date date = new Date(Double.valueOf(seconds * 1000).longValue());
        // result type 1: string
        return new FunctionResult(formatDate(date), 1);
    }

    protected abstract String formatDate(Date date);
}
