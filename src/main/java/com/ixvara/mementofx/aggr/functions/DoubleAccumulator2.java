/*
 * Adds to DoubleAccumulator a flag set on the first accumulate, so callers can tell no data apart
 * from a result equal to the identity, such as 0 or an infinity.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.function.DoubleBinaryOperator;

public class DoubleAccumulator2 extends DoubleAccumulator {
    private boolean accumulated = false;

    public DoubleAccumulator2(DoubleBinaryOperator accumulatorFunction, double identity) {
        super(accumulatorFunction, identity);
    }

    @Override
    public void accumulate(double x) {
        super.accumulate(x);
        accumulated = true;
    }

    public boolean isAccumulated() {
        return accumulated;
    }
}
