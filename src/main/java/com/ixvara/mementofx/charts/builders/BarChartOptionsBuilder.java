/*
 * Configures a bar chart on the stackable base, which offers numeric fields plus a count as
 * values.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartTypes;

import java.util.Arrays;
import java.util.List;

public class BarChartOptionsBuilder extends StackableChartOptionsBuilder<BarChartOptionsBuilder.BarChartOptions> {

    public BarChartOptionsBuilder() {
        // Uses the same category and value title keys as the column builder, so both label their
        // pickers alike.
        super("charts.columns", "charts.values", BarChartOptions.class);
    }

    public static class BarChartOptions extends StackableChartOptions {

    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.BAR;
    }

    @Override
    public List<ChartTypes> listCompatibleTypes() {
        // PIE, COLUMN and STEPPED_AREA are listed here, and each of those builders lists BAR back.
        return Arrays.asList(ChartTypes.PIE, ChartTypes.COLUMN, ChartTypes.STEPPED_AREA);
    }


}
