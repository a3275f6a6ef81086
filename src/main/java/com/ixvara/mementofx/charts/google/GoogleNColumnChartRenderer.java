/*
 * Builds a table with the category in the first column and one number column per value series, and
 * adds axis options. With no series field there is one value column; with one, entries are split
 * by series label and each row holds a value per series, or null where a category has no entry of
 * that series. Axis titles reach createChartOptionsMap as a Pair in the table's custom user data,
 * so the options need a table built here.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.NColumnsChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.json.JSONException;

public abstract class GoogleNColumnChartRenderer extends GoogleChartRendererBase {

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        NColumnsChartOptionsBuilder.NColumnsChartOptions ncOptions = (NColumnsChartOptionsBuilder.NColumnsChartOptions) chartOptions;

        // The key is the category title and the value the values title, as set in createChartData.
        Pair<String, String> axisNames = (Pair<String, String>)dataTable.getCustomUserData();
        options.put(getCategoryAxisOptionKey(), createAxisOptions(axisNames.getKey(), ncOptions));
        options.put(getValuesAxisOptionKey(), createAxisOptions(axisNames.getValue(), ncOptions));

        return options;
    }

    protected String getCategoryAxisOptionKey(){
        return "hAxis";
    }

    protected String getValuesAxisOptionKey(){
        return "vAxis";
    }

    /**
     * Each flag left off leaves its key out, so both off give an empty map.
     */
    private Map<String, Object> createAxisOptions(String axisTitle, NColumnsChartOptionsBuilder.NColumnsChartOptions options) throws JSONException {
        Map<String, Object> axisOptions = new HashMap<>();

        if(options._displayAxisTitles){
            axisOptions.put("title", axisTitle);
        }
        if(options._rotateAxisLabels){
            axisOptions.put("slantedText", true);
        }

        return axisOptions;
    }

    /**
     * Discrete categories are always text columns; otherwise the field's own type applies, so a
     * date field routes its values through the date writer.
     */
    protected ChartDataTable.ChartDataType getCategoryGoogleColumnType(ChartOptionsBuilderBase.ChartCategoryField category, boolean discrete){
        return discrete ? ChartDataTable.ChartDataType.string : getDataTypeByField(category._field);
    }

    @Override
    public ChartDataTable createChartData(List<Entry> items,
                                          ChartOptionsBuilderBase.ChartCategoryField category,
                                          ChartOptionsBuilderBase.ChartValueField value,
                                          ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete){
        String valuesAxisTitle = value._field.getTitle();
        String categoryAxisTitle = category._field.getTitle();

        ChartDataTable data = new ChartDataTable();
        data.addCol(categoryAxisTitle, getCategoryGoogleColumnType(category, discrete));
        data.setCustomUserData(new Pair<>(categoryAxisTitle, valuesAxisTitle));

        if(series != null){
            Map<String, List<Entry>> itemsBySeries = groupItemByCategoryString(items, series);
            List<String> cols = new ArrayList<>(itemsBySeries.keySet());
            // Each series' set of entry UUIDs, used to test series membership while splitting
            // every category group.
            List<Set<String>> itemsIdsBySeries = new ArrayList<>();

            for (String col : cols) {
                data.addCol(col, ChartDataTable.ChartDataType.number);
                itemsIdsBySeries.add(new HashSet<>(itemsBySeries.get(col).stream().map(Entry::getUUID).collect(Collectors.toList())));
            }

            // Discrete charts group by display string; other charts group by raw value, which
            // drops entries with a null category.
            Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);
            // One array is reused for every row; addRow copies it into JSON at once, so later
            // overwrites do not touch rows already added.
            Object[] rowValues = new Object[cols.size() + 1];
            for(Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                rowValues[0] = e.getKey();
                for (int i = 0; i < cols.size(); i++) {
                    Set<String> seriesItemIds = itemsIdsBySeries.get(i);
                    List<Entry> catAndSeriesItems = e.getValue().stream().filter(item -> seriesItemIds.contains(item.getUUID())).collect(Collectors.toList());

                    // With series X and Y, a category A holding two X entries and none of Y gives
                    // the row [A, value of those two, null].
                    if(catAndSeriesItems.size() > 0) {
                        double functionValue = value.function(catAndSeriesItems);
                        rowValues[i + 1] = functionValue;
                    } else {
                        rowValues[i + 1] = null;
                    }
                }
                data.addRow(rowValues);
            }
        } else {
            data.addCol(valuesAxisTitle, ChartDataTable.ChartDataType.number);

            Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);
            for(Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                // value.function turns each group's entries into the row's single number.
                double functionValue = value.function(e.getValue());
                data.addRow(e.getKey(), functionValue);
            }
        }

        return data;
    }
}
