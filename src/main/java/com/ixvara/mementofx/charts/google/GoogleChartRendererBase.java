/*
 * Supplies what the Google renderers share: a view built from a page template and an options map,
 * legend options, and two helpers that bucket entries by a category field. Subclasses name the
 * template and extend createChartOptionsMap, and createChartView hands both the table and the map
 * to a GoogleChartView. The grouping helpers key either by display string, with empty values under
 * one localized label, or by raw value, dropping null keys.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.engine.IChartRenderer;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleChartRendererBase implements IChartRenderer<ChartDataTable> {

    @Override
    public Pane createChartView(List<FieldTemplate> templates, ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable loadedData) {
        GoogleChartView chartView = new GoogleChartView(
                getChartTemplateFileName(),
                loadedData,
                createChartOptionsMap(chartOptions, loadedData));
        return chartView;
    }

    @Override
    public void saveToFile(Node root, File destFile) {
    }

    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        Map<String, Object> options = new HashMap<>();

        if(!chartOptions._displayLegent){
            options.put("legend", "none");
        } else {
            JSONObject legendOptions = createLegendOptions(chartOptions);
            if(legendOptions != null){
                options.put("legend", legendOptions);
            }
        }

        return options;
    }

    /**
     * Auto position gives top with no alignment key; otherwise any alignment not matched becomes
     * end and any position not matched becomes left.
     */
    protected JSONObject createLegendOptions(ChartOptionsBuilderBase.ChartOptions options) throws JSONException {
        JSONObject legend = new JSONObject();
        legend.put("maxLines", 6);
        if(options._legendPosition == ChartOptionsBuilderBase.ChartOptions.LEGEND_POSITION_AUTO) {
            legend.put("position", "top");
        } else {
            legend.put("alignment", options._legendAlign == ChartOptionsBuilderBase.ChartOptions.LEGEND_ALIGN_START ? "start" :
                                    (options._legendAlign == ChartOptionsBuilderBase.ChartOptions.LEGEND_ALIGN_CENTER ? "center" : "end"));

            legend.put("position", (options._legendPosition == ChartOptionsBuilderBase.ChartOptions.LEGEND_POSITION_BOTTOM ? "bottom" :
                             (options._legendPosition == ChartOptionsBuilderBase.ChartOptions.LEGEND_POSITION_TOP ?"top" :
                             (options._legendPosition == ChartOptionsBuilderBase.ChartOptions.LEGEND_POSITION_RIGHT ?"right" : "left"))));

        }
        return legend;
    }

    protected abstract String getChartTemplateFileName();

    /**
     * A wrapped object that reports its own column type decides it; all others become string
     * columns.
     */
    public ChartDataTable.ChartDataType getDataTypeByField(ChartFieldWrapper value) {
        return value.getWrappedObject() instanceof ChartDataTable.IGoogleChartDataTypeOwner ?
                ((ChartDataTable.IGoogleChartDataTypeOwner)value.getWrappedObject()).getChartDataType() : ChartDataTable.ChartDataType.string;
    }

    /**
     * Groups entries by the category field's text, using the group builder's extractor with the
     * lower-cased group code when there is one, else the plain string value; null and empty keys
     * share one localized empty label.
     */
    public static Map<String, List<Entry>> groupItemByCategoryString(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category){
        IFieldGroupBuilder groupBuilder = category._field.getFieldGroupBuilder();
        Function<EntryField, String> extractor = groupBuilder != null ?
                        groupBuilder.createGroupValueExtractor(category._field.getTemplate(),
                                StringUtils.toRootLowerCase(category._groupCode)) : EntryField::getStringValue;

        Map<String, List<Entry>> result = new LinkedHashMap<>();
        items.forEach(e -> {
            EntryField field = e.getField(category._field.getTemplate().getUuid());
            String key = extractor.apply(field);
            if(StringUtils.isEmpty(key)) {
                key = CommonStrings.getString("charts.value.empty");
            }
            // Groups keep first-seen order, so entries keyed A, B, A give A with the first and
            // third entries, then B with the second.
            List<Entry> list = result.computeIfAbsent(key, k -> new ArrayList<>());
            list.add(e);
        });

        return result;
    }

    /**
     * Same grouping on the raw object, so keys keep their type for numeric or date columns; equal
     * values merge by equals, and entries with a null key join no group.
     */
    public static Map<Object, List<Entry>> groupItemByCategoryRaw(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category){
        IFieldGroupBuilder groupBuilder = category._field.getFieldGroupBuilder();
        Function<EntryField, Object> extractor = groupBuilder != null ?
                    groupBuilder.createGroupRawValueExtractor(category._field.getTemplate(),
                            StringUtils.toRootLowerCase(category._groupCode)) : EntryField::getObjectValue;

        Map<Object, List<Entry>> result = new LinkedHashMap<>();
        items.forEach(e -> {
            EntryField field = e.getField(category._field.getTemplate().getUuid());
            Object key = extractor.apply(field);
            if(key != null){
                List<Entry> list = result.computeIfAbsent(key, k -> new ArrayList<>());
                list.add(e);
            }
        });

        return result;
    }
}
