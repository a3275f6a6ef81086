/*
 * Builds pie chart data and options for a Google chart page. createChartData groups the entries by
 * the category field and turns each group into one labelled slice value. createChartOptionsMap
 * adds pie-only settings on top of the base options, and the renderer loads the pie HTML template.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GooglePieChartRenderer extends GoogleChartRendererBase {
    @Override
    public ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category,
                                          ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series,
                                          boolean discrete) {
        ChartDataTable data = new ChartDataTable();
        // The table has two columns: a string label from the category field's title, and a number
        // from the value field's title.
        data.addCol(category._field.getTitle(), ChartDataTable.ChartDataType.string);
        data.addCol(value._field.getTitle(), ChartDataTable.ChartDataType.number);
        // Each map key becomes one slice, so entries sharing a category string are summed or
        // otherwise reduced together instead of drawn separately.
        final Map<String, List<Entry>> itemsByCategory = groupItemByCategoryString(items, category);
        for (Map.Entry<String, List<Entry>> e : itemsByCategory.entrySet()) {
            // value.function reduces all entries of one category to a single number, which becomes
            // the slice size for that label.
            double functionValue = value.function(e.getValue());
            data.addRow(e.getKey(), functionValue);
        }
        return data;
    }

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, final ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        // The cast requires that the options came from the pie builder; any other options type
        // fails here with ClassCastException.
        final PieChartOptionsBuilder.PieChartOptions pieOptions = (PieChartOptionsBuilder.PieChartOptions)chartOptions;
        if (pieOptions._3d)
            options.put("is3D", true);
        // StringUtils.isEmpty is true for both null and "", so the key is only sent when a slice
        // text mode was actually set.
        if (!StringUtils.isEmpty(pieOptions._pieSliceText)) {
            options.put("pieSliceText", pieOptions._pieSliceText);
        }
        return options;
    }

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_pie.html";
    }
}
