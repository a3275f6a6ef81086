/*
 * Binds the function name "$sum" to a new CalcVariableResolver.SumRefAggregationFunction by
 * passing both to the RefAggregationFunctionBase constructor.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

public class RefSumAggregationFunction extends RefAggregationFunctionBase {

    public RefSumAggregationFunction() {
        super("$sum", new CalcVariableResolver.SumRefAggregationFunction());
    }

}
