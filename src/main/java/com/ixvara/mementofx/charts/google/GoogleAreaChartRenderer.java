/*
 * Draws like the line renderer but loads the area page template.
 */
package com.ixvara.mementofx.charts.google;

public class GoogleAreaChartRenderer extends GoogleLinesChartRenderer {

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_area.html";
    }
}
