/*
 * Builds a chart widget over a library's entries. createData asks the options builder of the
 * chosen chart type to load data through the Google chart engine, with the widget filter applied,
 * and returns either that data or the exception it threw. createView shows null and exceptions as
 * a text label and otherwise renders the chart at the configured height. ChartWidgetOptions is the
 * JSON form kept on the widget, holding the chart type and that type's own options as a nested
 * JSON string.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.engine.GoogleChartEngine;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.widgets.options.ChartWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

public class ChartWidgetBuilder implements IWidgetBuilder {
    /**
     * Errors are returned as the data object instead of thrown, so createView can show the message
     * inside the widget.
     */
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        ChartWidgetOptions options = ChartWidgetOptions.get(widget);
        try {
            Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
            return options.chartType.getOptionsBuilder().loadDataForChart(new GoogleChartEngine(),
                    new ArrayList<>(fields.values()),
                    options.chartOptionsJson,
                    widget.getLibraryUUID(),
                    LibraryFilter.widgetFilter(widget, fields));
        } catch (Exception e){
            return e;
        }
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        // A null result shows the localized empty-chart text; an exception shows the error text
        // followed by its message.
        if (data == null)
            return new Label(CommonStrings.getString("charts.empty"));
        else if (data instanceof Exception)
            return new Label(CommonStrings.getString("error") + " " + ((Exception) data).getLocalizedMessage());

        ChartWidgetOptions options = ChartWidgetOptions.get(widget);
        // Field templates are read again here by library uuid rather than carried in the data
        // object.
        Pane node = options.chartType.getOptionsBuilder().createChartView(new GoogleChartEngine(), widget.getLibraryUUID(),
                new ArrayList<>(ModelUtils.getFields(widget.getLibraryUUID())), data, options.getChartOptions());
        node.setPrefHeight(options.height);
        return node;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ChartWidgetOptionsBuilder();
    }

    public static class ChartWidgetOptions implements Serializable {
        public ChartTypes chartType = ChartTypes.PIE;
        /**
         * Options for the selected chart type, kept as raw JSON because their class depends on
         * chartType and is resolved only in getChartOptions.
         */
        public String chartOptionsJson;
        public int height = 200;
        public int chartColor = ColorUtils.colorToInt(Color.BLUE);
        public String chartEngine = "default";

        public static ChartWidgetOptions get(Widget widget){
            return StringUtils.isEmpty(widget.getOptions())? new ChartWidgetOptions() :
                    new Gson().fromJson(widget.getOptions(), ChartWidgetOptions.class);
        }

        /**
         * Parses the stored JSON into the class declared by the current chart type's builder, or
         * returns that builder's default instance when nothing is stored.
         */
        public ChartOptionsBuilderBase.ChartOptions getChartOptions(){
            return StringUtils.isEmpty(chartOptionsJson)? chartType.getOptionsBuilder().createChartOptionsInstance() :
                ChartOptionsBuilderBase.ChartOptions.parse(chartOptionsJson, chartType.getOptionsBuilder().getChartOptionsClass());
        }

        public void setChartOptions(ChartOptionsBuilderBase.ChartOptions chartOptions){
            chartOptionsJson = chartOptions.toJson();
        }

        /**
         * With the JSON cleared, getChartOptions returns the defaults for whatever chartType is
         * current.
         */
        public void clearChartOptions(){
            chartOptionsJson = null;
        }
    }
}
