/*
 * Implements numToStr(number[, scale]), rounding a number to the given decimal places, 10 by
 * default, and returning it as string text.
 */
package com.ixvara.mementofx.calc.functions;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class NumberToStringFunction implements Function {


    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {

        ArrayList numbers = FunctionHelper.getDoubles(arguments, ',');
        if (numbers.size() == 0) {
            throw new FunctionException("Invalid argument: " + arguments);
        }
        Double number = (Double) numbers.get(0);
        // new BigDecimal(double) keeps the exact binary value, so 2.675 is stored slightly below
        // 2.675 and rounds to 2.67 at scale 2.
        BigDecimal x = new BigDecimal(number);

        int scale = 10;
        if (numbers.size() > 1) {
            scale = ((Double) numbers.get(1)).intValue();
        }

        String result;
        // A scale of zero or below skips rounding and truncates toward zero, so numToStr(2.7, 0)
        // gives "2". Positive scales go back through double, so 3.14159 at scale 2 gives "3.14".
        if (scale > 0) {
            x = x.setScale(scale, BigDecimal.ROUND_HALF_UP);
            result = String.valueOf(x.doubleValue());
        } else {
            result = String.valueOf(x.longValue());
        }
        return new FunctionResult(result.toString(), 1);
    }

    @Override
    public String getName() {
        return "numToStr";
    }
}
