/*
 * Base for bar, column and stepped-area builders, adding a stacked flag to the options and the
 * COUNT field to the values offered by the multi-column base.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.CustomChartFields;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

abstract public class StackableChartOptionsBuilder<T extends StackableChartOptionsBuilder.StackableChartOptions> extends NColumnsChartOptionsBuilder<T> {

    public StackableChartOptionsBuilder(String categoryFieldTitleId, String valueFieldTitleId, Class<T> optionsClass) {
        super(categoryFieldTitleId, valueFieldTitleId, optionsClass);
    }

    public static class StackableChartOptions extends NColumnsChartOptions {
        /**
         * Off by default, and set only through direct field access since it has no accessors.
         */
        public boolean _isStacked = false;
    }

    @Override
    protected List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates) {
        // Same numeric fields as the parent's values, plus COUNT, which the line and scatter
        // builders don't get.
        return toWrappers(listNumericFields(templates, false), CustomChartFields.COUNT.wrap());
    }

}
