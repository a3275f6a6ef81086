/*
 * Adds up numeric field values from 0. The filter predicate is ignored, and no values give "--",
 * not 0.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.function.Predicate;

public class SumAggrFunction extends DoubleAggrFunctionBase {
    @Override
    public String getCode() {
        return "sum";
    }

    @Override
    public DoubleAccumulator2 createAccumulateObject(Predicate<EntryField> filterByField) {
        return new DoubleAccumulator2(Double::sum, 0);
    }
}
