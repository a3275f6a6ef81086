/*
 * Builds pie chart options straight on the common base, without axis settings. Categories are
 * grouped fields, values are numeric fields plus a count, and no series fields are offered. The
 * property sheet adds a slice-text choice, stored as an enum constant's name string, and a 3D
 * toggle after the base items.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.CustomChartFields;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;

import org.apache.commons.lang3.StringUtils;

public class PieChartOptionsBuilder extends ChartOptionsBuilderBase<PieChartOptionsBuilder.PieChartOptions> {

    public PieChartOptionsBuilder() {
        super("charts.category", "charts.values", PieChartOptions.class);
    }

    public static class PieChartOptions extends ChartOptions {
        /**
         * _3d starts false, and _pieSliceText starts null, which the sheet shows as percentage.
         */
        public boolean _3d;
        public String _pieSliceText;

        public PieChartOptions() {

        }

        public boolean is3d() {
            return _3d;
        }

        public void set3d(boolean d3) {
            this._3d = d3;
        }

        public String getPieSliceText() {
            return _pieSliceText;
        }

        public void setPieSliceText(String pieSliceText) {
            this._pieSliceText = pieSliceText;
        }
    }

    /**
     * Constant names are what _pieSliceText stores and what valueOf reads back, so renaming a
     * constant makes earlier stored names fail to parse.
     */
    enum PieChartSliceText implements ITitledObject {
        percentage,
        value,
        label,
        none;

        @Override
        public String getTitle() {
            // The title key is built from the name, e.g. label gives "charts.pie.label".
            return CommonStrings.getString("charts.pie." + this.name());
        }
    }

    @Override
    protected List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates) {
        return toWrappers(listGroupedFields(templates));
    }

    @Override
    protected List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates) {
        // Unlike the multi-column base, values also offer the COUNT field.
        return toWrappers(listNumericFields(templates, false), CustomChartFields.COUNT.wrap());
    }

    @Override
    protected List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates) {
        // A pie has one series, so the series picker gets nothing.
        return Collections.emptyList();
    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.PIE;
    }

    @Override
    public List<ChartTypes> listCompatibleTypes() {
        return Arrays.asList(ChartTypes.COLUMN, ChartTypes.BAR, ChartTypes.STEPPED_AREA);
    }

    @Override
    public void prepareChartProperties(SimplePropertySheet properties, List<FieldTemplate> templates, ChartOptions options, Runnable refresh) {
        super.prepareChartProperties(properties, templates, options, refresh);

        // The cast requires options to be a PieChartOptions, otherwise it throws
        // ClassCastException.
        PieChartOptions pieChartOptions = (PieChartOptions) options;

        // Null or empty text shows percentage; any other string goes through valueOf, which throws
        // IllegalArgumentException for a name not in the enum. Picking a choice writes the
        // constant's name back, e.g. value stores "value".
        properties.getItems().add(new SingleChoiceFieldPropertyItem<>(
                "charts.pie.text", PieChartSliceText.class,
                StringUtils.isNotEmpty(pieChartOptions._pieSliceText) ? PieChartSliceText.valueOf(pieChartOptions._pieSliceText) : PieChartSliceText.percentage,
                l -> pieChartOptions._pieSliceText = l.name(),
                FXCollections.observableArrayList(PieChartSliceText.values()),
                new TitledObjectStringConverter<>()));

        // The name "3d" matches the is3d and set3d pair, and the label is literal rather than a
        // resource key.
        properties.getItems().add(BeanUtils.createBeanProperty(options, "3d", "3D"));

    }
}
