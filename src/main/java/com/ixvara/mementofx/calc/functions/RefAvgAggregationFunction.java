/*
 * Binds the function name "$avg" to a new CalcVariableResolver.AvgRefAggregationFunction by
 * passing both to the RefAggregationFunctionBase constructor.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

public class RefAvgAggregationFunction extends RefAggregationFunctionBase {

    public RefAvgAggregationFunction() {
        super("$avg", new CalcVariableResolver.AvgRefAggregationFunction());
    }

}
