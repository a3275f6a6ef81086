/*
 * Configures a stepped-area chart on the stackable base, labelling its pickers with the axis title
 * keys the line builder uses rather than the column and value keys of bar and column.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartTypes;

import java.util.Arrays;
import java.util.List;

public class SteppedAreaChartOptionsBuilder extends StackableChartOptionsBuilder<SteppedAreaChartOptionsBuilder.SteppedAreaChartOptions> {

    public SteppedAreaChartOptionsBuilder() {
        // Axis keys here differ from the "charts.columns" and "charts.values" pair used by bar and
        // column.
        super("charts.axis.x", "charts.axis.y", SteppedAreaChartOptions.class);
    }

    public static class SteppedAreaChartOptions extends StackableChartOptions {

    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.STEPPED_AREA;
    }

    @Override
    public List<ChartTypes> listCompatibleTypes() {
        // Lists PIE, COLUMN and BAR, each of which lists STEPPED_AREA back.
        return Arrays.asList(ChartTypes.PIE, ChartTypes.COLUMN, ChartTypes.BAR);
    }
}
