/*
 * Keeps the smallest value; the identity is positive infinity, so any real value replaces it. The
 * filter predicate is ignored.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.function.Predicate;

public class MinAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "min";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(Predicate<EntryField> filterByField) {
        return new DoubleAccumulator2(Double::min, Double.POSITIVE_INFINITY);
    }
}
