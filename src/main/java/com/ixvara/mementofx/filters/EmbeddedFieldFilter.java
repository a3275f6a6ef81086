/*
 * Filters an embedded object field through the filter of one of its attributes. createFilterOption
 * lists the attributes that have a filter and, whenever the selection changes, builds that
 * attribute's own editor into a StackPane. saveRule asks the selected attribute's filter to save
 * from that editor, then stores the attribute uuid together with the attribute's rule as JSON.
 * test decodes that JSON with the attribute's rule class and applies it to the attribute in each
 * embedded object. The listener is attached before the first selection, so the first editor is
 * built by that listener.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Filters an embedded object field by one attribute: the attribute's own filter is applied to that
 * attribute of every object, and the field passes when any object does.
 */
public class EmbeddedFieldFilter implements IFieldFilter<EmbeddedFieldFilter.LibraryFilterEmbeddedObjectRules> {

    @Override
    public Node createFilterOption(LibraryFilterEmbeddedObjectRules rule, FieldTemplate template) {
        // Only attributes whose field type has a filter are offered; see getFilteredAttributes.
        List<FieldTemplate> attributes = getFilteredAttributes(template);

        final ChoiceBox<FieldTemplate> attributeChoice = new ChoiceBox<>(FXCollections.observableArrayList(attributes));
        attributeChoice.setConverter(TextUtils.creteStringConverter(FieldTemplate::getTitle));
        attributeChoice.setId("attribute");
        attributeChoice.setPrefWidth(-1);
        attributeChoice.setMaxWidth(Double.MAX_VALUE);

        // Holds the chosen attribute's own filter editor, rebuilt on every change of attribute.
        final StackPane attributeFilterPane = new StackPane();
        attributeFilterPane.setId("attributeFilter");
        // The listener is attached before the first selection below, so that selection builds the
        // first editor.
        attributeChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, attribute) -> {
            if (attribute == null) {
                attributeFilterPane.getChildren().clear();
                return;
            }
            IFieldFilter filter = attribute.getController().getFilter();
            // The stored rule is shown only for its own attribute; another attribute starts empty.
            IFilterRules attributeRule = attribute.getUuid().equals(rule.attribute) ? rule.getAttributeRule(attribute) : null;
            // The editor becomes the pane's only child, and saveRule reads that child back.
            attributeFilterPane.getChildren().setAll(filter.createFilterOption(attributeRule != null ? attributeRule : filter.createDefaultRules(), attribute));
        });

        // If the stored attribute is no longer offered, the first attribute is chosen and starts
        // from default rules; with no attributes nothing is selected and the pane stays empty.
        attributes.stream().filter(a -> a.getUuid().equals(rule.attribute)).findFirst()
                .ifPresentOrElse(a -> attributeChoice.getSelectionModel().select(a), () -> attributeChoice.getSelectionModel().selectFirst());

        return new VBox(5, attributeChoice, attributeFilterPane);
    }

    /**
     * Attributes whose field type has no filter can't be chosen.
     */
    private List<FieldTemplate> getFilteredAttributes(FieldTemplate template) {
        return ((EmbeddedObjectFieldController) template.getController()).getAttributeTemplates(template).stream()
                .filter(a -> a.getController().getFilter() != null).collect(Collectors.toList());
    }

    @Override
    public LibraryFilterEmbeddedObjectRules saveRule(Node filterOptionNode) {
        final LibraryFilterEmbeddedObjectRules rule = createDefaultRules();
        FieldTemplate attribute = (FieldTemplate) ((ChoiceBox) filterOptionNode.lookup("#attribute")).getSelectionModel().getSelectedItem();
        StackPane attributeFilterPane = (StackPane) filterOptionNode.lookup("#attributeFilter");
        // With no attribute or no editor, the rule keeps a null attribute, and test passes every
        // field.
        if (attribute != null && !attributeFilterPane.getChildren().isEmpty()) {
            // The attribute's filter reads its own ids from the editor node built for that same
            // attribute.
            IFilterRules attributeRule = attribute.getController().getFilter().saveRule(attributeFilterPane.getChildren().get(0));
            rule.attribute = attribute.getUuid();
            // The nested rule is stored as JSON text in the field keyed "r".
            rule.attributeRule = attributeRule.toJson();
        }
        return rule;
    }

    @Override
    public LibraryFilterEmbeddedObjectRules createDefaultRules() {
        return new LibraryFilterEmbeddedObjectRules();
    }

    /**
     * The attribute's rule is kept as its JSON text and read with the attribute's own rule class,
     * so these rules store and load as plain JSON like any other.
     */
    public static class LibraryFilterEmbeddedObjectRules implements IFilterRules {
        @SerializedName("a")
        private String attribute;

        @SerializedName("r")
        private String attributeRule;

        public static LibraryFilterEmbeddedObjectRules parse(String json) {
            return ModelUtils.gson.fromJson(json, LibraryFilterEmbeddedObjectRules.class);
        }

        private IFilterRules getAttributeRule(FieldTemplate attribute) {
            // A default rule from the attribute's filter supplies the concrete class, so Gson
            // fills in the right rule type.
            return (IFilterRules) ModelUtils.gson.fromJson(attributeRule, attribute.getController().getFilter().createDefaultRules().getClass());
        }

        /**
         * Without a chosen attribute every field passes.
         */
        @Override
        public boolean test(EntryField field) {
            if (attribute == null) return true;
            IFilterRules rule = null;
            for (EmbeddedObjectFieldController.EmbeddedObject object :
                    ((EmbeddedObjectFieldController) field.getTemplate().getController()).getObjectsWithProperties(field)) {
                // Objects that lack the chosen attribute are skipped.
                EntryField property = object.getPropertyById(attribute).orElse(null);
                if (property == null) continue;
                // The nested rule is decoded once, from the first property found, and reused for
                // every later object.
                if (rule == null) rule = getAttributeRule(property.getTemplate());
                // The first object that passes ends the search; no objects, or none that have the
                // attribute, gives false.
                if (rule.test(property)) return true;
            }
            return false;
        }

        public String description(FieldTemplate template) {
            // The description is empty when no attribute is chosen or when the stored attribute no
            // longer exists in the template.
            if (attribute == null) return "";
            return ((EmbeddedObjectFieldController) template.getController()).getAttributeTemplates(template).stream()
                    .filter(a -> a.getUuid().equals(attribute)).findFirst()
                    .map(a -> a.getTitle() + ": " + getAttributeRule(a).description(a))
                    .orElse("");
        }
    }
}
