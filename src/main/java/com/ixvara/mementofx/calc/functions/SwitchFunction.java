/*
 * JEval function switch. It takes a base value, then case/result pairs, then a default. It returns
 * the result that follows the first case equal to the base, or the default if none matches. The
 * chosen text comes back as a string result if it is single-quoted and as a numeric result
 * otherwise.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;

import net.sourceforge.jeval.EvaluationResult;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class SwitchFunction implements Function {

    @Override
    public String getName() {
        return "switch";
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments)
            throws FunctionException {
        ArrayList<String> values = FunctionHelper.getStrings(arguments, ',');

        // The layout is base + pairs + default, so the count must be even and at least 2. For
        // example, switch(x,'a',1,'b',2,0) has six values, while five values are rejected.
        if (values.size()<2 || values.size()%2 != 0){
            throw new FunctionException("Wrong arguments");
        }

        Object base = values.get(0);
        int i = 1;
        // Only case positions are visited, so the default is never compared. With six values i
        // takes 1 and 3. The match is plain string equality on the raw argument text, quotes
        // included.
        for (; i<values.size()-1; i += 2){
            if (values.get(i).equals(base)){
                return returnArgument(values, i + 1);
            }
        }
        return returnArgument(values, values.size()-1);
    }

    protected FunctionResult returnArgument(ArrayList<String> values, int n) throws FunctionException {
        // EvaluationResult decides whether the text is wrapped in single quotes. If so, the quotes
        // are stripped for the string result.
        EvaluationResult result = new EvaluationResult(values.get(n), '\'');

        // result type 1 = string, 0 = numeric
        if (result.isString()){
            return new FunctionResult(result.getUnwrappedString(), 1);
        }
        return new FunctionResult(values.get(n), 0);
    }
}
