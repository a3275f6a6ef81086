/*
 * Loads a widget's settings into the dialog's controls and writes them back on save. init takes
 * the options builder from the widget type, builds a WidgetEditModel, then fills the name field,
 * the type-specific main tab, the common view properties and the filter editor. save copies name,
 * icon, display flag, color and filter back to the widget, then hands the rest to the options
 * builder. init must run before save, because save uses the builder and model it sets.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.IconPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

public class EditWidgetDialogController {
    public static final String[] WIDGETS_ICON_PACKETS = new String[]{
            "field_material", "field_general_flat", "field_account_flat",
            "field_business_flat", "field_edu_flat", "field_mult_flat",
            "field_net_flat", "icon_1", "field_files",
            "nova"
    };

    public TextField widgetName;
    public Tab mainTab;
    public SimplePropertySheet viewProperties;

    /**
     * Kept from init so save calls the same builder that built the main tab.
     */
    private IWidgetOptionsBuilder optionBuilder;
    private WidgetEditModel widgetEditModel;

    /**
     * Injected from the nested filter dialog included in the FXML.
     */
    @FXML
    private FilterDialogController filterController;

    public void init(Widget widget) {
        optionBuilder = widget.getType().builder().getOptionsBuilder();
        // The model comes from the options builder rather than from the constructor here.
        widgetEditModel = optionBuilder.createWidgetEditModel(widget);

        widgetName.setText(widget.getTitle());

        mainTab.setText(CommonStrings.getString(optionBuilder.getMainOptionsTabTitle()));
        // Reaches the same options builder through the widget type again and fills the main tab
        // with its type-specific node.
        Node mainOptions = widget.getType().builder().getOptionsBuilder().createWidgetMainOptionsNode(widget, widgetEditModel);
        // Padding is applied only when the node is a Region; other nodes go in as they are.
        if (mainOptions instanceof Region) ((Region) mainOptions).setPadding(new Insets(10, 10, 10, 10));
        mainTab.setContent(mainOptions);

        viewProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        // Bound by name to getBackgroundColor and setBackgroundColor on the edit model.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "backgroundColor",
                CommonStrings.getString("field.property.back_color")));
        viewProperties.getItems().add(new IconPropertyItem(WIDGETS_ICON_PACKETS, "widget.icon", widgetEditModel.getWidgetIcon(), widgetEditModel::setWidgetIcon,
                null, Pos.CENTER_LEFT, true));
        // Bound by name to isDisplayName and setDisplayName.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "displayName",
                CommonStrings.getString("widget.display_name")));

        // The builder adds type-specific rows after the three common ones.
        optionBuilder.customizeViewProperties(viewProperties, widgetEditModel);

        // The filter editor works on the model's filter object, with the library's fields to
        // choose from.
        filterController.setFilter(widgetEditModel.filter, ModelUtils.getFieldsMap(widget.getLibraryUUID()));
        filterController.hideFilterName();
    }

    public void save(Widget widget) {
        widget.setTitle(widgetName.getText());
        // An empty or blank icon is stored as null.
        widget.setIcon(StringUtils.trimToNull(widgetEditModel.getWidgetIcon()));
        widget.setDisplayName(widgetEditModel.isDisplayName());
        // -1 stands for "no color"
        widget.setColor(widgetEditModel.getBackgroundColor()!=null ? ColorUtils.colorToInt(widgetEditModel.getBackgroundColor()) : -1);
        LibraryFilter filter = filterController.getResult();
        // A filter whose root group has no children is saved as null; otherwise it is stored as
        // script filter JSON.
        widget.setFilter(filter.getRootGroup().getChilds().isEmpty() ? null : filter.toScriptFilterJSON());

        // Runs last, so the builder can read the main tab's controls after the common fields are
        // written.
        optionBuilder.save(widget, mainTab, widgetEditModel);
    }

    /**
     * Editable copy of the common widget settings, read and written by the property sheet through
     * its bean getters and setters.
     */
    public static class WidgetEditModel {
        private String widgetIcon;
        private Color backgroundColor;
        private boolean displayName;
        private LibraryFilter filter;

        public WidgetEditModel(Widget widget) {
            widgetIcon = widget.getIcon();
            displayName = widget.isDisplayName();
            // Reverses save: -1 gives no color, any other value is converted to a Color.
            backgroundColor = widget.getColor()!=-1 ? ColorUtils.colorFromInt(widget.getColor()) : null;
            // A null or empty stored filter starts as a fresh filter; otherwise it is parsed with
            // the library's field map.
            filter = StringUtils.isEmpty(widget.getFilter()) ? LibraryFilter.create() : LibraryFilter.widgetFilter(widget, ModelUtils.getFieldsMap(widget.getLibraryUUID()));
        }

        public String getWidgetIcon() {
            return widgetIcon;
        }

        public void setWidgetIcon(String widgetIcon) {
            this.widgetIcon = widgetIcon;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public boolean isDisplayName() {
            return displayName;
        }

        public void setDisplayName(boolean displayName) {
            this.displayName = displayName;
        }

    }

}
