/*
 * Binds the function name "$min" to a new CalcVariableResolver.MinRefAggregationFunction by
 * passing both to the RefAggregationFunctionBase constructor.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

public class RefMinAggregationFunction extends RefAggregationFunctionBase {

    public RefMinAggregationFunction() {
        super("$min", new CalcVariableResolver.MinRefAggregationFunction());
    }

}
