/*
 * Computes the mean of numeric field values: the accumulator sums with identity 0 and counts its
 * calls. Example: 2, 4 and 9 give 15 / 3 = 5.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.function.Predicate;

public class AvgAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "avg";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(Predicate<EntryField> filterByField) {
        return new AvgDoubleAccumulator();
    }

    public static class AvgDoubleAccumulator extends DoubleAccumulator2 {
        private int counter;

        public AvgDoubleAccumulator() {
            super(Double::sum, 0);
        }

        @Override
        public void accumulate(double x) {
            super.accumulate(x);
            counter ++;
        }

        @Override
        public double get() {
            // Returns 0 with no values, avoiding a division by zero.
            return counter > 0 ? super.get() / counter : 0;
        }
    }
}
