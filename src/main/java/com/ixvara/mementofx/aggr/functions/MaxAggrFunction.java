/*
 * Keeps the largest value; the identity is negative infinity, so any real value replaces it. The
 * filter predicate is ignored.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.function.Predicate;

public class MaxAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "max";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(Predicate<EntryField> filterByField) {
        return new DoubleAccumulator2(Double::max, Double.NEGATIVE_INFINITY);
    }
}
