/*
 * Binds the function name "$max" to a new CalcVariableResolver.MaxRefAggregationFunction by
 * passing both to the RefAggregationFunctionBase constructor.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

public class RefMaxAggregationFunction extends RefAggregationFunctionBase {

    public RefMaxAggregationFunction() {
        super("$max", new CalcVariableResolver.MaxRefAggregationFunction());
    }

}
