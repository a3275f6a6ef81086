/*
 * Builds line chart options on the multi-column base, adding point, smoothing, null-interpolation
 * and line-width settings. Category, value and series fields come unchanged from the base. The
 * property sheet is built in two stages: the base classes add their items first, then this class
 * appends its four line items. The area builder extends this class and so inherits all of it.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;

public class LinesChartOptionsBuilder extends NColumnsChartOptionsBuilder<LinesChartOptionsBuilder.LinesChartOptions> {

    public LinesChartOptionsBuilder() {
        super("charts.axis.x", "charts.axis.y", LinesChartOptions.class);
    }

    /**
     * Defaults: points hidden, width 2, angles sharp and gaps across nulls interpolated.
     */
    public static class LinesChartOptions extends NColumnsChartOptions {
        public boolean _displayPoints = false;
        public int _lineWidth = 2;
        public boolean _smoothAngles = false;
        public boolean _interpolateNulls = true;

        public boolean isDisplayPoints() {
            return _displayPoints;
        }

        public void setDisplayPoints(boolean displayPoints) {
            this._displayPoints = displayPoints;
        }

        public int getLineWidth() {
            return _lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this._lineWidth = lineWidth;
        }

        public boolean isSmoothAngles() {
            return _smoothAngles;
        }

        public void setSmoothAngles(boolean smoothAngles) {
            this._smoothAngles = smoothAngles;
        }

        public boolean isInterpolateNulls() {
            return _interpolateNulls;
        }

        public void setInterpolateNulls(boolean interpolateNulls) {
            this._interpolateNulls = interpolateNulls;
        }
    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.LINE;
    }

    /**
     * Returns true where the base returns its own default, so this builder and the area builder
     * that extends it answer true.
     */
    @Override
    protected boolean isCanBeCategoryFieldContinues() {
        return true;
    }

    @Override
    public List<ChartTypes> listCompatibleTypes() {
        // Lists AREA, and the area builder lists LINE back.
        return Collections.singletonList(ChartTypes.AREA);
    }

    @Override
    public void prepareChartProperties(SimplePropertySheet properties, List<FieldTemplate> templates, ChartOptions options, Runnable refresh) {
        // Calling super first puts the axis items ahead of the four line items below.
        super.prepareChartProperties(properties, templates, options, refresh);

        // Each property name matches an is/set or get/set pair in LinesChartOptions, e.g.
        // "displayPoints" with isDisplayPoints and setDisplayPoints, so renaming one side alone
        // breaks the link.
        properties.getItems().add(BeanUtils.createBeanProperty(options, "displayPoints", CommonStrings.getString("charts.displayPoints")));
        properties.getItems().add(BeanUtils.createBeanProperty(options, "smoothAngles", CommonStrings.getString("charts.smoothAngles")));
        properties.getItems().add(BeanUtils.createBeanProperty(options, "interpolateNulls", CommonStrings.getString("charts.interpolateNulls")));
        properties.getItems().add(BeanUtils.createBeanProperty(options, "lineWidth", CommonStrings.getString("charts.lineWidth")));
    }
}
