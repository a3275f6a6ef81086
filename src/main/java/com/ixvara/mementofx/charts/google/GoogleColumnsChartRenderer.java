/*
 * Same as its parent except that it loads the columns page template.
 */
package com.ixvara.mementofx.charts.google;

public class GoogleColumnsChartRenderer extends GoogleStackableChartRenderer {

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_columns.html";
    }
}
