/*
 * Contract for an aggregation: createAccumulateObject runs once per item, accumulate once per
 * entry field, then getTextResult, where null means no data. Support defaults to the field
 * controller's decision. The title is the resource "aggregation.function." plus the code, for
 * example "aggregation.function.avg".
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.function.Predicate;

public interface IAggrFunction<T> extends ITitledObject {
    String getCode();

    T createAccumulateObject(Predicate<EntryField> filterByField);

    void accumulate(T accumulateObject, EntryField fields);

    String getTextResult(T accumulateObject, FieldTemplate template, AggrItem.ResultFormat resultFormat);

    default boolean isSupport(FieldControllerBase type) {
        return type.isSupportAggregation(this);
    }

    @Override
    default String getTitle() {
        return CommonStrings.getString("aggregation.function." + getCode());
    }
}
