/*
 * Adds the stacking switch to the options of multi-column charts that can stack their series.
 * Subclasses choose the concrete chart type and template.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.StackableChartOptionsBuilder;

import java.util.Map;

public abstract class GoogleStackableChartRenderer extends GoogleNColumnChartRenderer {
    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, final ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        // The cast requires the options to come from a stackable builder.
        final StackableChartOptionsBuilder.StackableChartOptions saOptions = (StackableChartOptionsBuilder.StackableChartOptions)chartOptions;
        // The key is written on every call, so a false value is sent explicitly rather than
        // omitted.
        options.put("isStacked", saOptions._isStacked);
        return options;
    }
}
