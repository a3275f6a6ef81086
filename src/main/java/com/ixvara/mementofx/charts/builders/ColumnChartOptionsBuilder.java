/*
 * Configures a column chart on the stackable base, which offers numeric fields plus a count as
 * values.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartTypes;

import java.util.Arrays;
import java.util.List;

public class ColumnChartOptionsBuilder extends StackableChartOptionsBuilder<ColumnChartOptionsBuilder.ColumnChartOptions> {

    public ColumnChartOptionsBuilder() {
        // Uses the same title keys as the bar builder; only the chart type and compatible list
        // differ.
        super("charts.columns", "charts.values", ColumnChartOptions.class);
    }

    public static class ColumnChartOptions extends StackableChartOptions {

    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.COLUMN;
    }


    @Override
    public List<ChartTypes> listCompatibleTypes() {
        // Mirrors the bar builder's list with BAR in place of COLUMN, so the four types name one
        // another.
        return Arrays.asList(ChartTypes.PIE, ChartTypes.BAR, ChartTypes.STEPPED_AREA);
    }



}
