/*
 * Defines a two-step contract for drawing a chart: createChartData turns entries into a
 * renderer-specific data object D, and createChartView turns that same D, with the options and
 * field templates, into a displayable pane; saveToFile exports a node.
 */
package com.ixvara.mementofx.charts.engine;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public interface IChartRenderer<D> {

    D createChartData(List<Entry> items,
                      ChartOptionsBuilderBase.ChartCategoryField category,
                      ChartOptionsBuilderBase.ChartValueField value,
                      ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete);

    Pane createChartView(List<FieldTemplate> templates,
                         ChartOptionsBuilderBase.ChartOptions chartOptions, D loadedData);

    void saveToFile(Node root, File destFile);

}
