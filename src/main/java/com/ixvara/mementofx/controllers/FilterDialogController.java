package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Edits a library filter: its name, whether it shows as a tab, AND or OR over its conditions, and
 * one condition per row, each edited by the filter editor of its field. getResult builds a new
 * filter with the same uuid; the filter passed in is not changed.
 */
public class FilterDialogController extends VBox implements Initializable {

    public Pane filterNameBox;
    public TextField filterName;
    public CheckBox useAsTab;
    public ChoiceBox<String> groupTypeChoice;
    public MenuButton addConditionButton;
    public VBox conditionsBox;

    private LibraryFilter filter;
    private final List<Condition> conditions = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Index 0 is AND and index 1 is OR, the same values as FilterGroup's group types.
        groupTypeChoice.setItems(FXCollections.observableArrayList(CommonStrings.getString("filter.group_and"), CommonStrings.getString("filter.group_or")));
        // The selection is by index, so the order of the two items above has to follow the group
        // type values.
        groupTypeChoice.getSelectionModel().select(LibraryFilter.FilterGroup.GROUP_BY_AND);
    }

    public void setFilter(LibraryFilter filter, Map<String, FieldTemplate> fields) {
        this.filter = filter;
        filterName.setText(filter.getName());
        useAsTab.setSelected(filter.isUseAsTab());
        // Any group type other than OR is shown as AND.
        groupTypeChoice.getSelectionModel().select(filter.getRootGroup().getGroupType() == LibraryFilter.FilterGroup.GROUP_BY_OR ?
                LibraryFilter.FilterGroup.GROUP_BY_OR : LibraryFilter.FilterGroup.GROUP_BY_AND);

        // Only fields with a filter editor can be added, in field order.
        addConditionButton.getItems().clear();
        fields.values().stream()
                .filter(f -> f.getController().getFilter() != null)
                .sorted()
                .forEach(f -> {
                    MenuItem item = new MenuItem(f.getTitle());
                    // Null rules make addCondition start from the field's default rule.
                    item.setOnAction(event -> addCondition(f, null));
                    addConditionButton.getItems().add(item);
                });

        // Conditions on fields that are gone or have no filter editor are dropped, as are nested
        // groups, which filtering ignores.
        conditionsBox.getChildren().clear();
        conditions.clear();
        // Rows are made in the stored order of the conditions.
        for (Serializable child : filter.getRootGroup().getChilds()) {
            if (child instanceof LibraryFilter.FilterItem) {
                LibraryFilter.FilterItem item = (LibraryFilter.FilterItem) child;
                FieldTemplate template = fields.get(item.getTemplateUUID());
                if (template != null && template.getController().getFilter() != null) {
                    addCondition(template, item.getRules());
                }
            }
        }
    }

    /**
     * For filters that have no name of their own, such as a widget's or a field's filter.
     */
    public void hideFilterName() {
        filterNameBox.setVisible(false);
        filterNameBox.setManaged(false);
    }

    public LibraryFilter getResult() {
        // Index 1 gives OR. Anything else, including -1 when nothing is selected, gives AND.
        int groupType = groupTypeChoice.getSelectionModel().getSelectedIndex() == LibraryFilter.FilterGroup.GROUP_BY_OR ?
                LibraryFilter.FilterGroup.GROUP_BY_OR : LibraryFilter.FilterGroup.GROUP_BY_AND;
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(groupType);
        for (Condition condition : conditions) {
            // saveRule reads the rule back from the editor node, so edits made in the row are
            // kept.
            group.getChilds().add(new LibraryFilter.FilterItem(condition.template.getUuid(), condition.filter.saveRule(condition.optionNode)));
        }

        // The uuid of the filter passed in is kept, while the name and conditions come from the
        // dialog.
        LibraryFilter result = new LibraryFilter(filter.getUuid(), filterName.getText(), group);
        result.setUseAsTab(useAsTab.isSelected());
        return result;
    }

    /**
     * A stored rule is edited only when it is of the class the field's editor makes, so a rule
     * left from another field type never reaches the wrong editor; otherwise the default rule is.
     */
    private void addCondition(FieldTemplate template, IFilterRules rules) {
        IFieldFilter fieldFilter = template.getController().getFilter();
        IFilterRules defaultRules = fieldFilter.createDefaultRules();
        // A rule of another class is replaced by the default rule, so that rule is lost once the
        // result is saved.
        Node optionNode = fieldFilter.createFilterOption(rules != null && rules.getClass().equals(defaultRules.getClass()) ? rules : defaultRules, template);

        Label title = new Label(template.getTitle());
        title.getStyleClass().add("filter-condition-title");
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button deleteButton = new Button(null, new ImageView("/images/toolbar/bootstrap/trash_can_outline_grey_18dp.png"));
        deleteButton.setTooltip(new Tooltip(CommonStrings.getString("delete")));
        // Tab moves between the condition editors and skips the delete buttons.
        deleteButton.setFocusTraversable(false);

        HBox header = new HBox(5, title, spacer, deleteButton);
        header.setAlignment(Pos.CENTER_LEFT);
        VBox row = new VBox(5, header, optionNode);
        row.getStyleClass().add("filter-condition");

        Condition condition = new Condition(template, fieldFilter, optionNode);
        // Condition has no equals of its own, so the remove takes out this very condition even
        // when two rows use the same field.
        deleteButton.setOnAction(event -> {
            conditions.remove(condition);
            conditionsBox.getChildren().remove(row);
        });

        // conditions and the rows stay in the same order, and getResult writes the conditions in
        // that order.
        conditions.add(condition);
        conditionsBox.getChildren().add(row);
    }

    private static class Condition {
        final FieldTemplate template;
        final IFieldFilter filter;
        final Node optionNode;

        Condition(FieldTemplate template, IFieldFilter filter, Node optionNode) {
            this.template = template;
            this.filter = filter;
            this.optionNode = optionNode;
        }
    }
}
