/*
 * Builds a property sheet for editing a chart's title, type and type-specific options, all stored
 * in a ChartEditModel. init stores the library, the model and the allowed chart types, then fills
 * the sheet. Picking another type replaces the model's options with a fresh instance from that
 * type's options builder and rebuilds the whole sheet. The options builder adds its own rows from
 * the library's fields, and it can ask for a rebuild through the callback it receives.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;

public class EditChartOptionsController {

    private LocalLibrary library;

    public SimplePropertySheet properties;

    public ChartEditModel chartEditModel;

    /**
     * Choices offered in the type selector; the empty default is replaced by init.
     */
    private List<ChartTypes> types = new ArrayList<>();

    /**
     * The properties sheet must already be assigned before this runs, because createPropertySheet
     * writes into it straight away.
     */
    public void init(LocalLibrary library, ChartEditModel chartEditModel, List<ChartTypes> types) {
        this.library = library;
        this.chartEditModel = chartEditModel;
        this.types = types;
        createPropertySheet();
    }

    private void createPropertySheet() {
        // The sheet is rebuilt after every type change or builder callback, so it is cleared first
        // to stop rows from piling up.
        properties.getItems().clear();
        properties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        // The title row appears only for models built with titled set to true, and that flag has
        // no setter.
        if (chartEditModel.titled) {
            properties.getItems().add(BeanUtils.createBeanProperty(chartEditModel, "title", CommonStrings.getString("title")));
        }
        properties.getItems().add(new SingleChoiceFieldPropertyItem<>("charts.type", ChartTypes.class, chartEditModel.getType(), t -> {
            chartEditModel.setType(t);
            // The old options object belonged to the previous type's builder, so a fresh one is
            // created before the rebuild reads it.
            chartEditModel.chartOptions = t.getOptionsBuilder().createChartOptionsInstance();
            createPropertySheet();
        }, FXCollections.observableArrayList(types), new TitledObjectStringConverter<>()));
        // The builder gets its own list copy of the library's fields, the current options and a
        // rebuild callback for changes that alter which rows apply.
        chartEditModel.getType().getOptionsBuilder().prepareChartProperties(
                properties,
                new ArrayList<>(ModelUtils.getFields(library.getUuid())),
                chartEditModel.chartOptions,
                this::createPropertySheet);
    }

    /**
     * Holds the edited chart settings; the title row binds to the bean property named "title", so
     * getTitle and setTitle must keep those names.
     */
    public static class ChartEditModel {

        private String title;
        /**
         * The only constructor always overwrites this default.
         */
        private ChartTypes type = ChartTypes.PIE;
        private ChartOptionsBuilderBase.ChartOptions chartOptions;
        private boolean titled;

        public ChartEditModel(String title, ChartTypes type, ChartOptionsBuilderBase.ChartOptions chartOptions, boolean titled) {
            this.title = title;
            this.type = type;
            this.chartOptions = chartOptions;
            this.titled = titled;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public ChartTypes getType() {
            return type;
        }

        public void setType(ChartTypes type) {
            this.type = type;
        }

        public ChartOptionsBuilderBase.ChartOptions getChartOptions() {
            return chartOptions;
        }

        public void setChartOptions(ChartOptionsBuilderBase.ChartOptions chartOptions) {
            this.chartOptions = chartOptions;
        }
    }

}
