/*
 * Maps each chart type to one renderer, filled by subclasses through addRenderer and read by
 * getChartRenderer.
 */
package com.ixvara.mementofx.charts.engine;

import com.ixvara.mementofx.charts.ChartTypes;

import java.util.HashMap;
import java.util.Map;

public class ChartEngineBase {

    private final Map<ChartTypes, IChartRenderer<?>> _chartRenders = new HashMap<>();

    public IChartRenderer getChartRenderer(ChartTypes chartType) {
        // Returns null for a type that was never registered.
        return _chartRenders.get(chartType);
    }

    protected void addRenderer(ChartTypes chartType, IChartRenderer<?> chartRenderer) {
        _chartRenders.put(chartType, chartRenderer);
    }
}
