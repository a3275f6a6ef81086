/*
 * Loads the bar page and swaps the axis keys, putting category axis options under vAxis and value
 * axis options under hAxis.
 */
package com.ixvara.mementofx.charts.google;

public class GoogleBarChartRenderer extends GoogleStackableChartRenderer {

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_bar.html";
    }

    @Override
    protected String getCategoryAxisOptionKey(){
        return "vAxis";
    }

    @Override
    protected String getValuesAxisOptionKey(){
        return "hAxis";
    }
}
