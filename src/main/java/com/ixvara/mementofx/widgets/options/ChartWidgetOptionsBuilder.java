/*
 * Supplies the options editor for chart widgets. The edit model copies the stored height and wraps
 * the chart type and chart options in a ChartEditModel. The FXML chart options controller edits
 * that model in the main tab. A height picker is added to the view property sheet, and save writes
 * the type, height and chart options back into the widget's JSON options. Both
 * customizeViewProperties and save cast the edit model, so it must come from createWidgetEditModel
 * here.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.controllers.EditChartOptionsController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.widgets.ChartWidgetBuilder;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

public class ChartWidgetOptionsBuilder implements IWidgetOptionsBuilder  {

    /**
     * Only these six chart types are passed to the chart options controller for this widget.
     */
    private final static List<ChartTypes> widgetsChartTypes = Arrays.asList(
            ChartTypes.PIE,
            ChartTypes.LINE,
            ChartTypes.COLUMN,
            ChartTypes.BAR,
            ChartTypes.AREA,
            ChartTypes.SCATTER);

    @Override
    public String getMainOptionsTabTitle() {
        // The same resource code that WidgetType.CHART uses for its title.
        return "dashboard_widget_chart";
    }

    @Override
    public Node createWidgetMainOptionsNode(final Widget widget, final EditWidgetDialogController.WidgetEditModel editModel) {
        final ChartWidgetEditModel chartEditModel = (ChartWidgetEditModel)editModel;
        final FXMLLoaderHelper<EditChartOptionsController> loader = new FXMLLoaderHelper<>("/views/chart_options.fxml");
        // save later reads the type and options back from this same ChartEditModel object.
        loader.getController().init(Database.DB.libraries().get(widget.getLibraryUUID()), chartEditModel.chartEditModel, widgetsChartTypes);
        return new AnchorPane(loader.getLayout());
    }

    @Override
    public void customizeViewProperties(final SimplePropertySheet viewProperties, final EditWidgetDialogController.WidgetEditModel widgetEditModel) {
        final ChartWidgetEditModel chartWidgetEditModel = (ChartWidgetEditModel)widgetEditModel;
        viewProperties.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.cart.height",
                                                                            int.class,
                                                                            chartWidgetEditModel.height,
                                                                            (i) -> chartWidgetEditModel.height = i,
                                                                            FXCollections.observableArrayList(IntStream.range(1, 6).map(i -> i * 100).boxed().collect(Collectors.toList())),
                                                                            TextUtils.creteStringConverter(String::valueOf)));
    }

    @Override
    public EditWidgetDialogController.WidgetEditModel createWidgetEditModel(final Widget widget) {
        return new ChartWidgetEditModel(widget);
    }

    @Override
    public void save(final Widget widget, final Tab mainTab, final EditWidgetDialogController.WidgetEditModel widgetEditModel) {
        final ChartWidgetEditModel chartWidgetEditModel = (ChartWidgetEditModel)widgetEditModel;
        final ChartWidgetBuilder.ChartWidgetOptions options = ChartWidgetBuilder.ChartWidgetOptions.get(widget);
        // Starts from the stored options, so any field not set here keeps its saved value.
        options.chartType = chartWidgetEditModel.chartEditModel.getType();
        options.height = chartWidgetEditModel.height;
        options.setChartOptions(chartWidgetEditModel.chartEditModel.getChartOptions());
        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    public static class ChartWidgetEditModel extends EditWidgetDialogController.WidgetEditModel {
        private int height;
        private EditChartOptionsController.ChartEditModel chartEditModel;

        public ChartWidgetEditModel(final Widget widget) {
            super(widget);
            final ChartWidgetBuilder.ChartWidgetOptions options = ChartWidgetBuilder.ChartWidgetOptions.get(widget);
            height = options.height;
            // The stored chart type and options seed the model that the chart options controller
            // edits.
            chartEditModel = new EditChartOptionsController.ChartEditModel("", options.chartType, options.getChartOptions(), false);
        }
    }
}
