/*
 * Adds line options on top of the axis and legend options of its parent, and loads the lines page.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.LinesChartOptionsBuilder;

import java.util.Map;

public class GoogleLinesChartRenderer extends GoogleNColumnChartRenderer {

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        // Assumes the options were built as line options; any other kind throws
        // ClassCastException.
        LinesChartOptionsBuilder.LinesChartOptions lineOptions = (LinesChartOptionsBuilder.LinesChartOptions) chartOptions;
        options.put("lineWidth", lineOptions._lineWidth);
        // Points are 5 larger than the line width, so width 2 gives size 7, and size 0 hides them.
        options.put("pointSize", lineOptions._displayPoints ? lineOptions._lineWidth + 5 : 0 );
        options.put("interpolateNulls", lineOptions._interpolateNulls);

        if(lineOptions._smoothAngles){
            options.put("curveType", "function");
        }
        return options;
    }

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_lines.html";
    }
}
