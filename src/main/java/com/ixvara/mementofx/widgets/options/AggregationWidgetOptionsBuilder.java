/*
 * Supplies the options editor for aggregation widgets. An edit model built from the stored options
 * feeds the view property sheet. The main tab hosts an aggregations editor loaded from FXML and
 * seeded with the stored functions. save reads the edited functions back from that tab's list view
 * and combines them with the orientations, fonts and colours from the edit model. It then writes
 * the result as JSON into the widget's options. The edit model must be the one created by
 * createWidgetEditModel, since save casts it to AggregationWidgetEditModel.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.controllers.EditFieldAggregationsController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.AggregationWidgetBuilder;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class AggregationWidgetOptionsBuilder implements IWidgetOptionsBuilder {

    @Override
    public String getMainOptionsTabTitle() {
        return "functions";
    }

    @Override
    public Node createWidgetMainOptionsNode(final Widget widget, final EditWidgetDialogController.WidgetEditModel editModel) {
        final Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
        final AggregationWidgetBuilder.AggregationWidgetOptions options = AggregationWidgetBuilder.AggregationWidgetOptions.get(widget);

        // Stored functions whose field no longer exists in the library are dropped, so a deleted
        // field removes its aggregation from the editor and, after a save, from the options.
        final List<AggrBuilder.FieldAggrItem> items = options.functions.stream()
                .filter(f -> fields.containsKey(f.getFieldId()))
                .map(f -> new AggrBuilder.FieldAggrItem(f.getAggrItem(), fields.get(f.getFieldId())))
                .collect(Collectors.toList());

        final FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        // Every field of the library is offered as a choice, alongside the functions that survived
        // the filter.
        loader.getController().init(new ArrayList<>(fields.values()), items, false);

        // save later looks up "#aggrList" inside this node, so the loaded layout must keep a list
        // view with that id.
        return new AnchorPane(loader.getLayout());
    }

    @Override
    public void customizeViewProperties(final SimplePropertySheet viewProperties, final EditWidgetDialogController.WidgetEditModel widgetEditModel) {
        // Each name string matches a getter and setter pair on AggregationWidgetEditModel, so
        // renaming an accessor means renaming the string here too.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "functionsOrientation", CommonStrings.getString("widget.property.functionsOrientation")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "valueOrientation"     , CommonStrings.getString("widget.property.valueOrientation" + "")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "titleFont"           , CommonStrings.getString("widget.property.titleFont")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "titleColor"          , CommonStrings.getString("widget.property.titleColor")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "valueFont"          , CommonStrings.getString("widget.property.valueFont")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "valueColor"         , CommonStrings.getString("widget.property.valueColor")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "postfixFont"        , CommonStrings.getString("widget.property.postfixFont")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "postfixColor"       , CommonStrings.getString("widget.property.postfixColor")));
    }

    @Override
    public EditWidgetDialogController.WidgetEditModel createWidgetEditModel(final Widget widget) {
        return new AggregationWidgetEditModel(widget);
    }

    @Override
    public void save(final Widget widget, final Tab mainTab, final EditWidgetDialogController.WidgetEditModel widgetEditModel) {
        final AggregationWidgetBuilder.AggregationWidgetOptions options = AggregationWidgetBuilder.AggregationWidgetOptions.get(widget);

        // The edited functions are read from the UI list rather than from the edit model; the cast
        // assumes the list holds FieldAggrItem entries.
        final ListView<AggrBuilder.FieldAggrItem> itemListView = (ListView<AggrBuilder.FieldAggrItem>) mainTab.getContent().lookup("#aggrList");
        // Replaces the stored functions wholesale, keeping the list's order.
        options.functions = itemListView.getItems().stream().map(AggregationWidgetBuilder.AggregationWidgetItem::new).collect(Collectors.toList());

        final AggregationWidgetEditModel aggrWidgetModel = (AggregationWidgetEditModel)widgetEditModel;
        // Orientations are stored as enum ordinals, so reordering the constants of either enum
        // changes the meaning of widgets already saved; for example, PAGES is stored as 2.
        options.functionsOrientation = aggrWidgetModel.functionsOrientation.ordinal();
        options.valueOrientation = aggrWidgetModel.valueOrientation.ordinal();
        // Each font is stored together with its colour. The constructor substitutes
        // Font.getDefault() for a missing font, so after one save such a font is stored
        // explicitly, with a null colour.
        options.titleFont = aggrWidgetModel.titleFont != null ? FontOptions.fromFont(aggrWidgetModel.titleFont, aggrWidgetModel.titleColor) : null;
        options.valueFont = aggrWidgetModel.valueFont != null ? FontOptions.fromFont(aggrWidgetModel.valueFont, aggrWidgetModel.valueColor) : null;
        options.postfixFont = aggrWidgetModel.postfixFont != null ? FontOptions.fromFont(aggrWidgetModel.postfixFont, aggrWidgetModel.postfixColor) : null;
        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    /**
     * Holds the editable view settings as public fields with bean accessors; the constructor fills
     * them from the stored options and save writes them back.
     */
    public static class AggregationWidgetEditModel extends EditWidgetDialogController.WidgetEditModel {

        /**
         * Constant order is persisted through ordinals, so it must stay stable.
         */
        enum FunctionsOrientation {HORIZONTAL, VERTICAL, PAGES}

        public Orientation valueOrientation;
        public FunctionsOrientation functionsOrientation;

        public Font titleFont;
        public Font valueFont;
        public Font postfixFont;

        public Color titleColor;
        public Color valueColor;
        public Color postfixColor;

        public AggregationWidgetEditModel(final Widget widget) {
            super(widget);
            final AggregationWidgetBuilder.AggregationWidgetOptions options = AggregationWidgetBuilder.AggregationWidgetOptions.get(widget);
            // The stored ordinal must be a valid index into values(); for example, 1 maps to
            // Orientation.VERTICAL, and 2 for functionsOrientation maps to PAGES.
            valueOrientation = Orientation.values()[ options.valueOrientation];
            functionsOrientation = FunctionsOrientation.values()[options.functionsOrientation];

            // Missing fonts fall back to the default font, while the matching colours stay null.
            titleFont = options.titleFont != null ?  options.titleFont.toFont() : Font.getDefault();
            valueFont = options.valueFont != null ?  options.valueFont.toFont() : Font.getDefault();
            postfixFont = options.postfixFont != null ?  options.postfixFont.toFont() : Font.getDefault();
            titleColor = options.titleFont != null ? options.titleFont.getFxColor() : null;
            valueColor = options.valueFont != null ? options.valueFont.getFxColor() : null;
            postfixColor = options.postfixFont != null ? options.postfixFont.getFxColor() : null;
        }

        /**
         * The accessors below are what the property names in customizeViewProperties bind to.
         */
        public Orientation getValueOrientation() {
            return valueOrientation;
        }

        public void setValueOrientation(final Orientation valueOrientation) {
            this.valueOrientation = valueOrientation;
        }

        public FunctionsOrientation getFunctionsOrientation() {
            return functionsOrientation;
        }

        public void setFunctionsOrientation(final FunctionsOrientation functionsOrientation) {
            this.functionsOrientation = functionsOrientation;
        }

        public Font getTitleFont() {
            return titleFont;
        }

        public void setTitleFont(final Font titleFont) {
            this.titleFont = titleFont;
        }

        public Font getValueFont() {
            return valueFont;
        }

        public void setValueFont(final Font valueFont) {
            this.valueFont = valueFont;
        }

        public Font getPostfixFont() {
            return postfixFont;
        }

        public void setPostfixFont(final Font postfixFont) {
            this.postfixFont = postfixFont;
        }

        public Color getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(final Color titleColor) {
            this.titleColor = titleColor;
        }

        public Color getValueColor() {
            return valueColor;
        }

        public void setValueColor(final Color valueColor) {
            this.valueColor = valueColor;
        }

        public Color getPostfixColor() {
            return postfixColor;
        }

        public void setPostfixColor(final Color postfixColor) {
            this.postfixColor = postfixColor;
        }
    }

}
