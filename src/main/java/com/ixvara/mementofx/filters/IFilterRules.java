/*
 * A filter rule is a serializable predicate over entry fields, with a readable description that
 * defaults to "filter" and JSON output through the shared Gson instance.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.function.Predicate;

public interface IFilterRules extends Serializable, Predicate<EntryField> {

    default String description(FieldTemplate template){ return "filter"; };

    default String toJson(){
        return ModelUtils.gson.toJson(this);
    }
}
