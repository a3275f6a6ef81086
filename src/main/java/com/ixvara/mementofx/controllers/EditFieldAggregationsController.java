/*
 * Edits an ordered list of aggregation entries, each tying an aggregation item to the field
 * template it belongs to. `init` fills the list and attaches a listener, so any later add, remove
 * or reorder calls `save`. `save` renumbers line numbers by list position. When saving to
 * templates is on, it also writes each template's items as JSON. Adding and editing go through
 * `AggrItemDialog`; an edit is not put back into the list, so that path redraws the list and saves
 * by hand.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.AggrItemDialog;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class EditFieldAggregationsController extends VBox implements Initializable {

    public ListView<AggrBuilder.FieldAggrItem> aggrList;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;

    private List<FieldTemplate> templates;
    /**
     * When false, `save` only renumbers line numbers and leaves the templates' JSON untouched.
     */
    private boolean saveToTemplates = true;

    public EditFieldAggregationsController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, aggrList);
        // Delete is disabled while nothing is selected, so the delete handler normally has a
        // selected item to work on.
        deleteItemButton.disableProperty().bind(Bindings.isNull(aggrList.getSelectionModel().selectedItemProperty()));

    }

    /**
     * Must run after the controls are injected. The items are copied into a new observable list
     * before the listener is attached, so loading them does not trigger a save.
     */
    public void init(final List<FieldTemplate> templates, final List<AggrBuilder.FieldAggrItem> items, boolean saveToTemplates) {

        this.templates = templates;
        this.saveToTemplates = saveToTemplates;

        aggrList.setItems(FXCollections.observableArrayList(items));
        aggrList.setCellFactory(param -> new AggrListItem());

        // Every structural change, including reorders made through the move buttons, rewrites the
        // templates at once.
        aggrList.getItems().addListener((ListChangeListener<Object>) observable -> save());

        aggrList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && aggrList.getSelectionModel().getSelectedItem() != null) {
                // The event argument is unused by the handler, so null is passed.
                onEditItem(null);
            }
        });
    }

    public void init(List<FieldTemplate> templates) {
        // Builds the entries from the templates' stored aggregations and always saves back to
        // them.
        init(templates, new AggrBuilder(templates).getAggrItems(), true);
    }

    private void save() {

        // Renumbering first makes the stored line numbers follow the current list order.
        reorderAggrItems();

        if(saveToTemplates) {
            templates.forEach(t -> {
                List<AggrItem> aggrItem = getByTemplate(t);

                // A template with no entries gets null rather than an empty JSON array.
                t.setAggrJson( aggrItem.isEmpty() ? null :
                        ModelUtils.gson.toJson(aggrItem.toArray(new AggrItem[aggrItem.size()]), AggrItem[].class));
            });
        }
    }

    private List<AggrItem> getByTemplate(final FieldTemplate template) {
        // Matches by reference identity and keeps list order; for example, list [a(t1), b(t2),
        // c(t1)] yields [a, c] for t1.
        return aggrList.getItems().stream()
                .filter(i -> i.getTemplate() == template)
                .map(AggrBuilder.FieldAggrItem::getAggrItem)
                .collect(Collectors.toList());
    }

    /**
     * A fresh menu is made per cell. Both actions act on the list's current selection, not on the
     * cell's own item.
     */
    private ContextMenu createContextMenu() {
        return new ContextMenu(
                    UIUtils.createMenuItem("edit", null, this::onEditItem),
                    UIUtils.createMenuItem("delete", null, this::onDeleteItemButton)
                );
    }

    private void onEditItem(ActionEvent actionEvent) {

        AggrItemDialog aggrItemDialog = new AggrItemDialog(templates, aggrList.getSelectionModel().getSelectedItem());

        aggrItemDialog.setTitle(CommonStrings.getString("aggregation.edit"));
        aggrItemDialog.showAndWait().ifPresent(item -> {
            // List membership is unchanged, so neither the cells nor the change listener notice
            // the edit; hence the forced refresh and the explicit save.
            UIUtils.forceListRefreshOn(aggrList);
            save();
        });
    }


    private void reorderAggrItems() {
        int order = 0;
        for(AggrBuilder.FieldAggrItem item : aggrList.getItems()){
            // Three entries get line numbers 0, 1 and 2.
            item.getAggrItem().setLineNumber(order++);
        }
    }

    public void onAddItem(ActionEvent actionEvent) {

        // The current item count is the index the new entry takes once appended.
        AggrItemDialog aggrItemDialog = new AggrItemDialog(templates, new AggrBuilder.FieldAggrItem(aggrList.getItems().size()));

        aggrItemDialog.setTitle(CommonStrings.getString("aggregation.add"));
        aggrItemDialog.showAndWait().ifPresent(item -> {
            // Appending fires the list listener, which saves.
            aggrList.getItems().add(item);
        });
    }

    public void onDeleteItemButton(ActionEvent actionEvent) {
        AggrBuilder.FieldAggrItem selectedItem = aggrList.getSelectionModel().getSelectedItem();

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("aggregation.delete.confirmation"), getAggrItemTitle(selectedItem)));

        if(alert.showAndWait().get() == ButtonType.OK){
            // Removal fires the list listener, which saves.
            aggrList.getItems().remove(selectedItem);
        }
    }


    private class AggrListItem extends ListCell<AggrBuilder.FieldAggrItem> {
        @Override
        protected void updateItem(AggrBuilder.FieldAggrItem item, boolean empty) {
            super.updateItem(item, empty);

            // Clearing text and menu keeps a reused empty cell from showing a stale entry.
            if (isEmpty()) {
                setContextMenu(null);
                setText(null);
            }
            else{
                setText(getAggrItemTitle(item));
                setContextMenu(createContextMenu());
            }
        }
    }

    private String getAggrItemTitle(AggrBuilder.FieldAggrItem item) {
        IAggrFunction<?> function = AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode());
        // An unrecognised function code is shown with the "unknown" string instead of failing.
        return String.format(CommonStrings.getString("aggregation.item.title"),
                function != null ? function.getTitle() : CommonStrings.getString("unknown"),
                item.getTemplate().getTitle()
        );
    }
}
