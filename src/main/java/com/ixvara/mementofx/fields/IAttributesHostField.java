/*
 * Lets a field type hold a list of sub-field templates, called attributes, stored as JSON strings
 * in its options. getAttributeTemplates turns the stored strings into FieldTemplates.
 * createAttributesSetupNode shows those templates in an editable list and passes the whole list to
 * a saver after each list change. saveAttributeTemplates numbers the templates by position and
 * writes them back as JSON. Property sheets for attributes drop a fixed set of properties.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import org.controlsfx.control.PropertySheet;

public interface IAttributesHostField {

    /**
     * Shared controller instances offered as the types an attribute can take; being an interface
     * constant, one array serves every implementer.
     */
    FieldControllerBase[] attributesTypes = new FieldControllerBase[]{
            new StringFieldController(), new IntFieldController(), new RealFieldController(), new MoneyFieldController(),
            new SingleChoiceFieldController(), new MultiChoiceFieldController(),
            new RadioFieldController(), new CheckboxesFieldController(), new BooleanFieldController(),
            new BarcodeFieldController(), new DateFieldController(), new DateTimeFieldController(), new RatingFieldController(),
            new IntListFieldController(), new DurationFieldController(), new PhoneFieldController(),
            new EmailFieldController(), new URLFieldController()
    };

    String getAttributeNameDelimiter();

    /**
     * Adds the serialized attribute templates, one JSON string per attribute, to the base URI
     * field options.
     */
    class AttributesHostFieldJsonOptions extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {
        public List<String> attrJsonTemplates = new ArrayList<>();
    }

    /**
     * A null or empty list yields an immutable empty list; otherwise each string is built against
     * the host template and delimiter, keeping stored order.
     */
    default List<FieldTemplate> getAttributeTemplates(FieldTemplate template, AttributesHostFieldJsonOptions jsonOptions) {
        if (jsonOptions.attrJsonTemplates == null || jsonOptions.attrJsonTemplates.isEmpty()) {
            return Collections.emptyList();
        }
        return jsonOptions.attrJsonTemplates.stream()
                .map(t-> LinkToEntryFieldController.FieldAttributeTemplate.create(template, t, getAttributeNameDelimiter()))
                .collect(Collectors.toList());
    }

    List<FieldTemplate> getAttributeTemplates(FieldTemplate template);

    /**
     * Property keys hidden when editing an attribute; this is one mutable set shared by all
     * implementers.
     */
    Set<String> bannedProperties = new HashSet<>(Arrays.asList("validation", "defaultSpecial", "unique",
            "edit_in_list", "choice_field_auto_tabs", "autocomplete"));

    /**
     * An item whose key cannot be extracted (null) is kept.
     */
    default boolean removeAttributesProperties(PropertySheet.Item property) {
        String key = FieldPropertyItem.extractKey(property);
        return key != null && bannedProperties.contains(key);
    }

    default void propertySheetCustomizer(PropertySheet propertySheet, FieldTemplate template) {
        propertySheet.getItems().removeIf(this::removeAttributesProperties);
    }

    default Node createAttributesSetupNode(FieldTemplate template, AttributesHostFieldJsonOptions jsonOptions, Consumer<List<FieldTemplate>> saver) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader = new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");
        SimpleFieldTemplatesListController controller = loader.getController();

        // New attributes start with a fresh generated id and empty strings, and their property
        // sheets lose the banned properties.
        controller.init(attributesTypes, t-> new FieldTemplate(MyUUIDGenerator.generate(), "", t, ""), this::propertySheetCustomizer);

        ObservableList<FieldTemplate> attributes = FXCollections.observableArrayList(getAttributeTemplates(template, jsonOptions));
        controller.getTemplateListView().setItems(attributes);
        // Fires on structural changes (add, remove, replace, reorder), handing the saver the full
        // current list rather than just the change.
        attributes.addListener((ListChangeListener<Object>) c -> saver.accept(attributes));
        controller.setCreateDialogTitleId("attributes.add").setEditDialogTitleId("attributes.edit")
                .setDeleteConfirmationMessageId("attributes.delete.confirmation")
                .setDialogCustomizer(dc-> dc.titleLabel.setText(CommonStrings.getString("attribute.name")));

        return loader.getLayout();
    }

    default void saveAttributeTemplates(AttributesHostFieldJsonOptions jsonOptions, List<FieldTemplate> attrTemplates) {
        // Each template's order is set to its list position before serializing, so [a, b, c] are
        // saved with orders 0, 1, 2; the collect forces peek to run for every element, and the old
        // JSON list is replaced.
        AtomicInteger order = new AtomicInteger();
        jsonOptions.attrJsonTemplates = attrTemplates.stream()
                .peek(t-> t.setOrder(order.getAndIncrement()))
                .map(FieldTemplate::toJson).collect(Collectors.toList());
    }

}
