/*
 * Implements now(), returning the current time as whole Unix seconds with numeric type, ignoring
 * any arguments.
 */
package com.ixvara.mementofx.calc.functions;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

public class NowFunction implements Function {

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        // Integer division drops milliseconds, matching the seconds unit used by dateadd and the
        // date format functions.
        return new FunctionResult(String.valueOf(System.currentTimeMillis()/1000), 0);
    }

    @Override
    public String getName() {
        return "now";
    }
}
