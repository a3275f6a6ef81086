/*
 * Dialog form for editing one aggregation item: the field it aggregates, the function, title
 * prefix and postfix, the result format and, for count functions, a filter rule. init copies the
 * item's current values into the controls and wires their dependencies. Changing the field
 * refreshes the function list and rebuilds the filter editor, and the result-format and filter
 * controls show or hide according to the chosen field and function. The window is resized to fit
 * after each of these changes. getAggrItem writes the control values back into the same item
 * object and returns it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class AggrItemDialogController extends GridPane {
    public ChoiceBox<IAggrFunction> functionChoice;
    public TextField prefixField;
    public ChoiceBox<Integer> resultTypeChoice;
    public ChoiceBox<Integer> resultRealScaleChoice;
    public Label resultTypeTitle;
    public ChoiceBox<FieldTemplate> fieldChoice;
    public Label filterTitle;
    public VBox  filterPane;
    public TextField postfixField;

    private AggrBuilder.FieldAggrItem item;
    /**
     * Filter rule the item already had for its field, or null when the item had no field;
     * buildFilterNode reuses it only when it has the same class as the chosen field's default
     * rules.
     */
    private IFilterRules defaultFilterRule;

    public void init(List<FieldTemplate> templates, AggrBuilder.FieldAggrItem item, DialogPane dialogPane) {
        this.item = item;
        this.defaultFilterRule = item.getTemplate() != null? item.getAggrItem().getFilterRule(item.getTemplate()) : null;

        // Only fields whose controller offers a filter can be chosen.
        fieldChoice.setItems(FXCollections.observableArrayList(templates.stream().filter(t-> t.getController().getFilter() != null).collect(Collectors.<FieldTemplate>toList())));
        fieldChoice.setConverter(new TitledObjectStringConverter<>());
        fieldChoice.getSelectionModel().select(item.getTemplate());

        functionChoice.setItems(FXCollections.<IAggrFunction>observableArrayList(AggrBuilder.listSupportedFunctions(item.getTemplate())));
        functionChoice.getSelectionModel().select(AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode()));
        functionChoice.setConverter(new TitledObjectStringConverter<>());

        fieldChoice.valueProperty().addListener((observable, oldValue, newValue) -> {
            IAggrFunction selected = functionChoice.getSelectionModel().getSelectedItem();
            functionChoice.getItems().setAll(AggrBuilder.listSupportedFunctions(newValue));
            // Keeps the previously chosen function when the new field also supports it, otherwise
            // selects the first supported one.
            functionChoice.getSelectionModel().select(functionChoice.getItems().contains(selected)? selected: functionChoice.getItems().get(0));
            buildFilterNode(newValue);
            updateSize(dialogPane);
        });

        functionChoice.valueProperty().addListener((observable, oldValue, newValue) -> updateSize(dialogPane));

        prefixField.setText(item.getAggrItem().getDisplayableTitle());
        postfixField.setText(item.getAggrItem().getPostfix());

        // Result-type controls appear only for fields whose controller supports an aggregation
        // result format, and the binding is recomputed whenever the chosen field changes.
        resultTypeChoice.visibleProperty().bind(Bindings.createBooleanBinding(() ->fieldChoice.getValue() != null && fieldChoice.getValue().getController().isSupportAggregationResultFormat(), fieldChoice.valueProperty()));
        resultRealScaleChoice.managedProperty().bind(resultRealScaleChoice.visibleProperty());
        // The scale choice shows only while the result type is visible and the type at index 0 is
        // selected.
        resultRealScaleChoice.visibleProperty().bind(Bindings.and(resultTypeChoice.visibleProperty(), resultTypeChoice.getSelectionModel().selectedIndexProperty().isEqualTo(0)));

        resultTypeTitle.visibleProperty().bind(resultTypeChoice.visibleProperty());

        // Result types are the codes 0 to 4, labelled by string keys built from the code, so code
        // 2 reads the "field.calc.result.2" string.
        resultTypeChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 5).boxed().collect(Collectors.toList())));
        resultTypeChoice.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("field.calc.result."+ o)));
        // An item without a stored result format starts at type 0.
        resultTypeChoice.getSelectionModel().select(Integer.valueOf(item.getAggrItem().getResultFormat() != null? item.getAggrItem().getResultFormat().getType() : 0));

        resultRealScaleChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 10).boxed().collect(Collectors.toList())));
        resultRealScaleChoice.setConverter(TextUtils.creteStringConverter(o -> String.format(CommonStrings.getString("result.real.scale"), o)));
        // Scales run 0 to 9 and default to 4; because each item equals its own index, getAggrItem
        // can save the selected index as the scale.
        resultRealScaleChoice.getSelectionModel().select(item.getAggrItem().getResultFormat() != null? item.getAggrItem().getResultFormat().getScale(): 4);

        // The filter title and pane appear only when the selected function is a count function.
        filterTitle.visibleProperty().bind(Bindings.createBooleanBinding(() -> functionChoice.getSelectionModel().getSelectedItem() instanceof CountAggrFunction, functionChoice.getSelectionModel().selectedItemProperty()));
        filterPane.visibleProperty().bind(filterTitle.visibleProperty());
        filterTitle.managedProperty().bind(filterTitle.visibleProperty());
        filterPane.managedProperty().bind(filterPane.visibleProperty());

        resultTypeTitle.managedProperty().bind(resultTypeTitle.visibleProperty());
        resultTypeChoice.managedProperty().bind(resultTypeChoice.visibleProperty());
        resultRealScaleChoice.managedProperty().bind(resultRealScaleChoice.visibleProperty());

        // When the filter editor changes height, the layout pass and window resize are deferred
        // with runLater so they run after the current event has finished.
        filterPane.heightProperty().addListener((observableValue, number, t1) -> Platform.runLater(()->{
            dialogPane.layout();
            requestLayout();
            updateSize(dialogPane);
        }));

        // With no field chosen yet, the filter pane stays empty until the field listener builds
        // it.
        if(item.getTemplate() != null) {
            buildFilterNode(item.getTemplate());
        }
    }

    /**
     * Grows or shrinks the dialog window to the preferred size of its scene.
     */
    private void updateSize(DialogPane dialogPane){
        dialogPane.getScene().getWindow().sizeToScene();
    }

    private void buildFilterNode(FieldTemplate template){
        IFilterRules defaultEmptyRule = template.getController().getFilter().createDefaultRules();
        // The stored rule is reused only when its class matches the new field's default rules, so
        // switching to a field with another rule type starts from that field's defaults.
        Node filterNode = template.getController().getFilter().createFilterOption(defaultFilterRule != null && defaultEmptyRule.getClass().equals(defaultFilterRule.getClass())? defaultFilterRule : defaultEmptyRule, template);
        filterPane.getChildren().setAll(filterNode);
    }

    /**
     * Save is disabled while no function is selected, and getAggrItem relies on this because it
     * reads the selected function's code.
     */
    public BooleanBinding disableSaveProperty() {
        return functionChoice.getSelectionModel().selectedItemProperty().isNull();
    }

    public AggrBuilder.FieldAggrItem getAggrItem(){
        item.getAggrItem().setDisplayableTitle(prefixField.getText());
        item.getAggrItem().setPostfix(postfixField.getText());

        item.getAggrItem().setFunctionCode(functionChoice.getSelectionModel().getSelectedItem().getCode());
        // A result format is stored only while the type choice is visible; otherwise it is set to
        // null.
        item.getAggrItem().setResultFormat(resultTypeChoice.isVisible() ? new AggrItem.ResultFormat(resultTypeChoice.getValue(), resultRealScaleChoice.getSelectionModel().getSelectedIndex()) : null);
        item.setTemplate(fieldChoice.getValue());

        // Reads the filter of the field just stored from fieldChoice, so a field must be selected
        // when this runs.
        IFieldFilter filter = item.getTemplate().getController().getFilter();

        // A rule is saved only for a count function with a built filter editor; in every other
        // case the stored rule is cleared to null.
        IFilterRules filterRule = filter != null && filterPane.getChildren().size() > 0 && functionChoice.getSelectionModel().getSelectedItem() instanceof CountAggrFunction ? filter.saveRule(filterPane.getChildren().get(0)) : null;
        item.getAggrItem().setFilterRule(filterRule != null? filterRule.toJson() : null);
        return item;
    }
}
