/*
 * Counts the entry fields that pass an item's filter rule, or all of them when there is no rule,
 * and prints the count as a whole number. Every field controller supports it.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;

import java.util.function.Predicate;

public class CountAggrFunction implements IAggrFunction<CountAggrFunction.CountAccumObject> {
    @Override
    public String getCode() {
        return "count";
    }

    @Override
    public CountAccumObject createAccumulateObject(Predicate<EntryField> filterByField) {
        return new CountAccumObject(filterByField);
    }

    @Override
    public void accumulate(CountAccumObject accumulateObject, EntryField field) {
        //если фильтра нет либо фильтр пропускат - тогда учитываем
        if (accumulateObject.filterByField == null || accumulateObject.filterByField.test(field)) {
            // Adds 1 per passing field, so the sum is the count. Example: five entries with three
            // passing give 3.
            accumulateObject.accumulate(1);
        }
    }

    @Override
    public String getTextResult(CountAccumObject accumulateObject, FieldTemplate template, AggrItem.ResultFormat resultFormat) {
        // Never null, so an empty set prints "0" rather than "--"; the template and format are
        // ignored.
        return String.valueOf(accumulateObject.intValue());
    }

    public static class CountAccumObject extends DoubleAccumulator2 {
        /**
         * Null means every field is counted.
         */
        private final Predicate<EntryField> filterByField;

        public CountAccumObject(Predicate<EntryField> filterByField) {
            super(Double::sum, 0);
            this.filterByField = filterByField;
        }
    }

    @Override
    public boolean isSupport(FieldControllerBase type) {
        return true;
    }
}
