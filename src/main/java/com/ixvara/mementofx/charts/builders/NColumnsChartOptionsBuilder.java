/*
 * Shared base for charts with a category axis and one or more value columns: line, area, scatter,
 * bar, column and stepped-area builders all extend it. It chooses grouped fields for categories
 * and series and numeric fields for values, and adds two axis settings to the property sheet after
 * the base class's items. Subclasses may widen these lists, as the stackable builder does by
 * adding a count.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.CustomChartFields;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

/**
 * T fixes the options class each subclass passes up with its title keys.
 */
abstract public class NColumnsChartOptionsBuilder<T extends NColumnsChartOptionsBuilder.NColumnsChartOptions> extends ChartOptionsBuilderBase<T> {

    public NColumnsChartOptionsBuilder(String categoryFieldTitleId, String valueFieldTitleId,
                                       Class<T> optionClass) {
        super(categoryFieldTitleId, valueFieldTitleId, optionClass);
    }

    public static class NColumnsChartOptions extends ChartOptions {
        /**
         * Axis titles are shown and labels unrotated by default.
         */
        public boolean _displayAxisTitles = true;
        public boolean _rotateAxisLabels = false;

        public NColumnsChartOptions() {

        }

        public boolean isDisplayAxisTitles() {
            return _displayAxisTitles;
        }

        public void setDisplayAxisTitles(boolean displayAxisTitles) {
            this._displayAxisTitles = displayAxisTitles;
        }

        public boolean isRotateAxisLabels() {
            return _rotateAxisLabels;
        }

        public void setRotateAxisLabels(boolean rotateAxisLabels) {
            this._rotateAxisLabels = rotateAxisLabels;
        }
    }

    @Override
    protected List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates) {
        // Categories are grouped fields only, while the scatter builder overrides this to use
        // numeric ones.
        return toWrappers(listGroupedFields(templates));
    }

    @Override
    protected List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates) {
        // Values are numeric fields, with no custom entry added here.
        return toWrappers(listNumericFields(templates, false));
    }

    @Override
    protected List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates) {
        // Series share the category list, plus the NONE custom field.
        return toWrappers(listGroupedFields(templates), CustomChartFields.NONE.wrap());
    }


    @Override
    public void prepareChartProperties(SimplePropertySheet properties, List<FieldTemplate> templates, ChartOptions options, Runnable refresh) {
        // The base items are added first and the two axis items follow, which subclasses then
        // extend.
        super.prepareChartProperties(properties, templates, options, refresh);

        // The names "displayAxisTitles" and "rotateAxisLabels" must match the accessor pairs in
        // NColumnsChartOptions.
        properties.getItems().add(BeanUtils.createBeanProperty(options, "displayAxisTitles", CommonStrings.getString("charts.displayAxisTitles")));
        properties.getItems().add(BeanUtils.createBeanProperty(options, "rotateAxisLabels", CommonStrings.getString("charts.rotateAxisLabels")));
    }
}
