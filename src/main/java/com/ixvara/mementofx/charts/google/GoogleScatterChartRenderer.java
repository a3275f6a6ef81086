/*
 * Turns entries into numeric x/y points for a scatter chart. The category field supplies x and the
 * value field supplies y, both read as doubles through the field controllers. With a series field,
 * each series gets its own y column and each point fills only the column of its series. Entries
 * missing either number are left out.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class GoogleScatterChartRenderer extends GoogleNColumnChartRenderer {
    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_scatter.html";
    }

    @Override
    public ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category,
                                          ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete) {
        final ChartDataTable data = new ChartDataTable();
        data.addCol(category._field.getTitle(), ChartDataTable.ChartDataType.number);
        // The pair of axis titles (x first, then y) is carried with the table as custom data,
        // since in the series case the column titles are series names rather than the value
        // field's title.
        data.setCustomUserData(new Pair<>(category._field.getTitle(), value._field.getTitle()));

        final FieldTemplate catTemplate = category._field.getTemplate();
        final FieldTemplate valTemplate = value._field.getTemplate();

        // With a series field, columns are x plus one per series. Example: series A and B give
        // columns x, A, B. An entry of B with x=2 and y=5 becomes the row [2, null, 5].
        if (series != null) {
            Map<String, List<Entry>> itemsBySeries = groupItemByCategoryString(items, series);
            List<String> cols = new ArrayList<>(itemsBySeries.keySet());

            for (String col: cols) {
                data.addCol(col, ChartDataTable.ChartDataType.number);
            }
            // One buffer of length series count + 1 is reused for every row.
            Object[] rowValues = new Object[cols.size() + 1];
            for (int colIndex = 0; colIndex < cols.size(); colIndex++) {
                // Clearing at the start of each series keeps the previous series' y column null,
                // so each point lands in exactly one series column.
                Arrays.fill(rowValues, null);
                List<Entry> seriesItems = itemsBySeries.get(cols.get(colIndex));
                for (Entry item : seriesItems) {
                    rowValues[0] = getDoubleValue(item, catTemplate);
                    rowValues[colIndex + 1] = getDoubleValue(item, valTemplate);
                    // A point is added only when both x and y are numbers; entries whose fields
                    // yield null are skipped.
                    if (rowValues[0] != null && rowValues[colIndex + 1] != null) {
                        data.addRow(rowValues);
                    }
                }
            }
        } else {
            data.addCol(value._field.getTitle(), ChartDataTable.ChartDataType.number);
            for (Entry item : items) {
                Double value1 = getDoubleValue(item, catTemplate);
                Double value2 = getDoubleValue(item, valTemplate);
                if (value1 != null && value2 != null) {
                    data.addRow(value1, value2);
                }
            }
        }
        return data;
    }

    /**
     * Looks up the entry's field by the template's UUID and asks the template's controller for its
     * double value. The controller must implement IFieldDoubleValue, or the cast throws.
     */
    private Double getDoubleValue(Entry item, FieldTemplate template) {
        EntryField field = item.getField(template.getUuid());
        return ((IFieldDoubleValue)template.getController()).getDoubleValue(field);
    }
}
