/*
 * Registers six renderers in the constructor so that getChartRenderer can resolve pie, bar,
 * column, line, area and scatter types; any other chart type still resolves to null.
 */
package com.ixvara.mementofx.charts.engine;

import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.google.GoogleAreaChartRenderer;
import com.ixvara.mementofx.charts.google.GoogleBarChartRenderer;
import com.ixvara.mementofx.charts.google.GoogleColumnsChartRenderer;
import com.ixvara.mementofx.charts.google.GoogleLinesChartRenderer;
import com.ixvara.mementofx.charts.google.GooglePieChartRenderer;
import com.ixvara.mementofx.charts.google.GoogleScatterChartRenderer;

public class GoogleChartEngine extends ChartEngineBase {

    public GoogleChartEngine() {
        // Each type gets its own renderer instance, created once per engine; registering the same
        // type twice would keep only the later renderer.
        addRenderer(ChartTypes.PIE, new GooglePieChartRenderer());
        addRenderer(ChartTypes.BAR, new GoogleBarChartRenderer());
        addRenderer(ChartTypes.COLUMN, new GoogleColumnsChartRenderer());
        addRenderer(ChartTypes.LINE, new GoogleLinesChartRenderer());
        addRenderer(ChartTypes.AREA, new GoogleAreaChartRenderer());
        addRenderer(ChartTypes.SCATTER, new GoogleScatterChartRenderer());
    }
}
