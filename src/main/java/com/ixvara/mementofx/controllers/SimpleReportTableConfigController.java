/*
 * Builds the editor for a table report template. After the base setup it adds a groups selector,
 * then column-header and cell style sheets. It also builds two menus: one adds per-column property
 * panels and the other adds aggregation panels. Each menu item is visible only while its field is
 * among the selected report fields, and the column menu also hides fields that already have
 * properties. Picking an item loads an FXML panel into a container, and the panel's remove
 * callback drops both the panel and the template entry. Entries already saved in the template are
 * rebuilt as panels during init.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.DateColumnProperties;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

import org.controlsfx.control.PropertySheet;

public class SimpleReportTableConfigController extends SimpleReportConfigControllerBase {

    /**
     * Selector for grouping fields. It offers only fields whose controller reports isGrouped.
     */
    public FieldSelectorController fieldGroupsController;

    public PropertySheet columnProperties;
    public PropertySheet cellProperties;
    public MenuButton addColumnProperty;
    public VBox columnsPropertiesContainer;

    public MenuButton addAggregation;
    public VBox columnsAggregationsContainer;

    /**
     * super.init must run first: it fills fieldSelectionController, whose fields and target items
     * the menus below depend on.
     */
    public void init(LocalLibrary library, TableReportTemplate reportListItem) {
        super.init(library, reportListItem);

        //
        //fields groups
        //
        fieldGroupsController.init(library, reportListItem.getGroupsFields(),
                "sort.available_fields", "report.fields.groups", f -> f.getController().isGrouped());

        //
        // columns
        //
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "columnTitleFont",
                CommonStrings.getString("report.property.font")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "columnTitleColor",
                CommonStrings.getString("report.property.color")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "columnTitleBackground",
                CommonStrings.getString("report.property.background")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "borderStyle",
                CommonStrings.getString("report.property.borderStyle")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "horizontalColumnTitleAlignment",
                CommonStrings.getString("report.property.horizontalAlignment")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "verticalColumnTitleAlignment",
                CommonStrings.getString("report.property.verticalAlignment")));

        //
        //cells properties
        //
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "cellFont",
                CommonStrings.getString("report.property.font")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "cellColor",
                CommonStrings.getString("report.property.color")));

        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "highlightEvenRows",
                CommonStrings.getString("report.property.highlightEvenRows")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "evenRowColor",
                CommonStrings.getString("report.property.evenRowColor")));

        //
        //column to report column properties
        //
        ObservableList<FieldTemplate> selectedFields = fieldSelectionController.fieldSelection.getTargetItems();
        fieldSelectionController.getFields().forEach(f -> {
            MenuItem menuItem = new MenuItem(f.getTitle());
            // The item is visible only when the field is selected and the column-properties map
            // has no entry for its number. Both bindings are recomputed when either the selection
            // or the map changes.
            menuItem.visibleProperty().bind(Bindings.and(
                    Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields),
                    Bindings.createBooleanBinding(() -> !reportListItem.getColumnPropertiesMap().containsKey(f.getNumber()), reportListItem.getColumnPropertiesMap())));
            menuItem.setOnAction(e -> onAddColumnProperties(f, reportListItem));
            addColumnProperty.getItems().addAll(menuItem);
        });
        // Rebuilds panels for saved column properties. Entries whose field number matches no
        // current field get no panel and are left in the map.
        reportListItem.getColumnPropertiesMap().forEach((n, properties) -> {
            FieldTemplate t = getFieldByNumber(n);
            if (t != null) {
                onAddColumnProperties(t, reportListItem);
            }
        });

        //
        //fields aggregates
        //
        fieldSelectionController
                .getFields()
                .stream()
                .filter(f -> f.getController().getFilter() != null)
                .forEach(f -> {
                    MenuItem menuItem = new MenuItem(f.getTitle());
                    menuItem.visibleProperty().bind(Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields));
                    // A new aggregation starts as SUM at the SUMMARY position and is added to the
                    // template before its panel is built. Visibility depends only on selection, so
                    // the same field can be aggregated more than once.
                    menuItem.setOnAction(e -> {
                        TableReportTemplate.AggregationItem aggregationItem = new TableReportTemplate.AggregationItem(f.getNumber(), f.getTitle(), Calculation.SUM, SubtotalPosition.SUMMARY);
                        reportListItem.getAggregationItems().add(aggregationItem);
                        onAddAggregation(f, aggregationItem, reportListItem);
                    });
                    addAggregation.getItems().addAll(menuItem);
                });
        // Rebuilds panels for saved aggregations, skipping any whose field number matches no
        // current field.
        reportListItem.getAggregationItems().forEach(a -> {
            FieldTemplate t = getFieldByNumber(a.getFieldNumber());
            if (t != null) {
                onAddAggregation(t, a, reportListItem);
            }
        });
    }

    /**
     * Loads one aggregation panel from FXML. The remove callback captures both the node and this
     * exact aggregation item, so only that panel and that list entry are removed.
     */
    private void onAddAggregation(FieldTemplate f, TableReportTemplate.AggregationItem aggregationItem, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnAggregationController> loaderHelper = new FXMLLoaderHelper<ReportColumnAggregationController>("/views/report_column_aggregation.fxml");
        Parent node = loaderHelper.getLayout();
        loaderHelper.getController().init(f, aggregationItem, v -> {
            columnsAggregationsContainer.getChildren().remove(node);
            reportListItem.getAggregationItems().remove(aggregationItem);
        });
        columnsAggregationsContainer.getChildren().add(node);
    }

    /**
     * Loads a column-properties panel bound to the template's properties object, whose class is
     * chosen from the field's controller type. Removing it deletes the map entry by field number,
     * which makes the menu item visible again through the map binding.
     */
    private void onAddColumnProperties(FieldTemplate f, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnPropertyController> loaderHelper = new FXMLLoaderHelper<ReportColumnPropertyController>("/views/report_column_properties.fxml");
        Parent node = loaderHelper.getLayout();
        loaderHelper
                .getController()
                .init(f, reportListItem.getColumnProperty(getColumnPropertiesClass(f.getController()), f, true), v -> {
                    columnsPropertiesContainer.getChildren().remove(node);
                    reportListItem.getColumnPropertiesMap().remove(f.getNumber());
                });
        columnsPropertiesContainer.getChildren().add(node);
    }

    /**
     * Checks are tried in order and the first match wins. Date and date-time fields share
     * DateColumnProperties, and any other controller gets TextColumnProperties.
     */
    private Class<? extends ColumnPropertiesBase> getColumnPropertiesClass(FieldControllerBase controller) {
        if (controller instanceof ImageFieldController) return ImageColumnProperties.class;
        if (controller instanceof ColorFieldController) return ColorColumnProperties.class;
        if (controller instanceof BarcodeFieldController) return BarcodeColumnProperties.class;
        if (controller instanceof DateFieldController || controller instanceof DateTimeFieldController) return DateColumnProperties.class;
        return TextColumnProperties.class;
    }
}
