/*
 * Collects `PropertySheet.Item`s for a field template through chained `add` calls, and builds the
 * field settings accordion. `setupAccordion` asks the template's controller for its properties and
 * shows them in a `PropertySheet` that uses `FieldsPropertyEditorFactory`. Controllers
 * implementing `IFieldPropertiesEx` then add further titled panes, following the
 * `nextFieldPropertiesEx` chain.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.IFieldPropertiesEx;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class FieldPropertiesBuilder {
    private List<PropertySheet.Item> items = new ArrayList<>();

    /**
     * Each item saves through `saver` whenever its value changes, so the common helpers below
     * write straight back to the template's setters.
     */
    public <T> FieldPropertiesBuilder add(String key, Class<T> clazz, T value, Consumer<T> saver) {
        FieldPropertyItem<T> item = new FieldPropertyItem<>(key, clazz, value, saver);
        items.add(item);
        return this;
    }

    public FieldPropertiesBuilder addHint(FieldTemplate template) {
        return add("hint", String.class, template.getHint(), template::setHint);
    }

    public FieldPropertiesBuilder addRequired(FieldTemplate template) {
        return add("required", Boolean.class, template.isRequired(), template::setRequired);
    }

    public FieldPropertiesBuilder addUnique(FieldTemplate template) {
        return add("unique", Boolean.class, template.isUnique(), template::setUnique);
    }

    public FieldPropertiesBuilder addReadonly(FieldTemplate template) {
        return add("readonly", Boolean.class, template.isReadonly(), template::setReadonly);
    }

    /**
     * Requires the template's controller to implement `IFieldListEditable`; any other controller
     * fails the cast.
     */
    public FieldPropertiesBuilder addEditInList(FieldTemplate template) {
        return add("edit_in_list", Boolean.class, ((IFieldListEditable)(template.getController())).isEditInList(template),
                b -> ((IFieldListEditable)(template.getController())).saveEditInList(template, b));
    }

    public FieldPropertiesBuilder add(PropertySheet.Item item) {
        items.add(item);
        return this;
    }

    /**
     * Returns the builder's own list, not a copy, so adding to the builder later also changes what
     * was returned.
     */
    public List<PropertySheet.Item> build() {
        return items;
    }

    /**
     * The customizer runs before the empty check, so it can add or remove items. The standard pane
     * appears only if the sheet has items, and it starts expanded. An extra pane that reports
     * `isExpandedExNode` then takes over the expansion. When several do, the last one added wins.
     */
    public static void setupAccordion(FieldTemplate template, Accordion accordion, ILibraryFieldsGetter fieldsGetter, Consumer<PropertySheet> customizer){
        List<PropertySheet.Item> fieldProperties = template.getController().getFieldProperties(template, fieldsGetter);
        PropertySheet propertySheet = new PropertySheet(FXCollections.observableArrayList(fieldProperties));
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        if (customizer != null){
            customizer.accept(propertySheet);
        }

        if (propertySheet.getItems().size() > 0) {
            TitledPane fieldPropertiesPane = new TitledPane(CommonStrings.getString("field.properties"), new VBox(propertySheet));
            fieldPropertiesPane.setAnimated(false);
            accordion.getPanes().add(fieldPropertiesPane);
            accordion.setExpandedPane(fieldPropertiesPane);
        }

        if (template.getController() instanceof IFieldPropertiesEx){
            IFieldPropertiesEx propertiesEx = (IFieldPropertiesEx) template.getController();

            TitledPane propertiesExPane = addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
            if (propertiesEx.isExpandedExNode()){
                accordion.setExpandedPane(propertiesExPane);
            }
            // Walks the chain until `nextFieldPropertiesEx` returns null, adding one pane per link
            // after the first.
            while (propertiesEx.nextFieldPropertiesEx() != null){
                propertiesEx = propertiesEx.nextFieldPropertiesEx();
                addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
            }
        }
    }

    private static TitledPane addPropertiesExPane(FieldTemplate template, Accordion accordion,
                                                  ILibraryFieldsGetter fieldsGetter, IFieldPropertiesEx propertiesEx) {
        TitledPane fieldPropertiesExPane = new TitledPane(CommonStrings.getString(propertiesEx.getPropertiesExTitle()),
                propertiesEx.createPropertiesExNode(template, fieldsGetter));
        fieldPropertiesExPane.setAnimated(false);
        accordion.getPanes().add(fieldPropertiesExPane);
        if (propertiesEx.isExpandedExNode()){
            accordion.setExpandedPane(fieldPropertiesExPane);
        }
        return fieldPropertiesExPane;
    }
}
