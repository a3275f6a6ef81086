/*
 * Implements if(condition, a, b): the condition must parse as a number, any nonzero value picks a
 * and zero picks b.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;

import net.sourceforge.jeval.EvaluationResult;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class IfFunction implements Function {

    @Override
    public FunctionResult execute(Evaluator eval, String arguments) throws FunctionException {

        ArrayList strings = FunctionHelper.getStrings(arguments, ',');
        if (strings.size() != 3) {
            throw new FunctionException("Three arguments are required.");
        }

        boolean positive;
        try {
            // '0' and '0.0' count as false; text such as 'true' does not parse and is rejected.
            positive = Double.parseDouble((String) strings.get(0)) != 0.0;
        } catch (NumberFormatException e) {
            throw new FunctionException("First arguments must be boolean or number.");
        }

        String result = (String) (positive ? strings.get(1) : strings.get(2));

        // A branch wrapped in single quotes is returned unwrapped as a string result, others as
        // numeric text: if(1, 'yes', 'no') gives yes.
        EvaluationResult er = new EvaluationResult(result, '\'');
        if (er.isString()) {
            return new FunctionResult(er.getUnwrappedString(), 1);
        } else {
            return new FunctionResult(result, 0);
        }
    }

    @Override
    public String getName() {
        return "if";
    }
}
