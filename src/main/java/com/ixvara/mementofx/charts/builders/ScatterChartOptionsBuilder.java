/*
 * Builds scatter chart options on the multi-column base, keeping its values, series and axis
 * settings but using numeric fields on both axes. It also strips every aggregate-function item
 * from the property sheet the base classes build.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;

import java.util.List;

public class ScatterChartOptionsBuilder extends NColumnsChartOptionsBuilder<ScatterChartOptionsBuilder.ScatterChartOptions> {

    public ScatterChartOptionsBuilder() {
        super("charts.axis.x", "charts.axis.y", ScatterChartOptions.class);
    }

    public static class ScatterChartOptions extends NColumnsChartOptions {

    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.SCATTER;
    }

    @Override
    protected List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates) {
        // Unlike the base, the X axis takes numeric fields, not grouped ones.
        return toWrappers(listNumericFields(templates, false));
    }

    @Override
    public void prepareChartProperties(SimplePropertySheet properties, List<FieldTemplate> templates, ChartOptions options, Runnable refresh) {
        // super runs first so that the items removed below are already in the sheet.
        super.prepareChartProperties(properties, templates, options, refresh);
        // Drops every item whose type is IAggrFunction, so no aggregate choice remains on the
        // sheet.
        properties.getItems().removeIf(i -> i.getType().equals(IAggrFunction.class));
    }

}
