/*
 * Edits how one field template depends on other "master" fields. `init` loads the template's
 * dependency options, keeps only those whose master is among the given templates, and wires the
 * listeners. Selecting a dependency rebuilds a tree: one plain row per slave state, with checkable
 * master values under it. Every list change, group-type change, checkbox toggle or edit-only
 * toggle calls `save`. `save` rebuilds the options from the whole list and writes them to the
 * template. `templatesMap`, keyed by template number, is shared by the filtering, the tree and the
 * cell titles.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.dialogs.AddDependItemDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditFieldDependsController extends VBox implements Initializable {
    public ListView<FieldDependOptions.FieldDependOptionItem> dependsList;
    public Button deleteDependButton;
    /**
     * Built with `Collectors.toMap`, so two templates with the same number make `init` throw
     * `IllegalStateException`.
     */
    public Map<Integer, FieldTemplate> templatesMap;
    public VBox dependContent;
    public TreeView<DependValue> dependContentTree;
    /**
     * Index 0 is AND and index 1 is OR, following the order set in `initialize`; `save` stores the
     * selected index.
     */
    public ChoiceBox groupTypeChoice;

    private FieldTemplate template;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        deleteDependButton.disableProperty().bind(Bindings.isNull(dependsList.getSelectionModel().selectedItemProperty()));
        // The detail pane is hidden whenever no dependency is selected.
        dependContent.visibleProperty().bind(Bindings.isNotNull(dependsList.getSelectionModel().selectedItemProperty()));
        // The AND/OR choice only matters, and is only shown, with two or more dependencies.
        groupTypeChoice.visibleProperty().bind(Bindings.size(dependsList.getItems()).greaterThan(1));
        groupTypeChoice.setItems(FXCollections.observableArrayList(CommonStrings.getString("filter.group_and"), CommonStrings.getString("filter.group_or")));
    }

    public void init(final FieldTemplate template, final List<FieldTemplate> templates) {

        this.template = template;
        // The given templates must include every master the dependencies refer to, or those
        // dependencies are filtered out below.
        templatesMap = templates.stream().collect(Collectors.toMap(t -> t.getNumber(), f -> f));

        final FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(template);

        // Options with an unknown master are dropped here. Because `save` rebuilds from the list,
        // they are also gone from the template after the next save. The save listener is attached
        // later, so this load does not save.
        dependsList.getItems().setAll(fieldDependOptions.getOptions().stream()
                .filter(d -> templatesMap.containsKey(d.getMasterTemplateIndex()))
                .collect(Collectors.toList()));
        dependsList.setCellFactory(param -> new DependListItem());
        dependsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            buildDependContent(newValue);
        });

        dependContentTree.setCellFactory(param -> new DependContentTreeItemCell());

        dependsList.getItems().addListener((ListChangeListener<Object>) observable -> {
            save();
        });

        // Restores the stored group type before its listener is attached, so this does not save.
        groupTypeChoice.getSelectionModel().select(fieldDependOptions.getGroupType());
        groupTypeChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> save());
    }

    private void buildDependContent(FieldDependOptions.FieldDependOptionItem item) {
        // Clearing comes before the null checks, so deselecting leaves an empty tree. The tree
        // must already have a root.
        dependContentTree.getRoot().getChildren().clear();

        if(item == null) return;

        IFieldDependType dependType = FieldDependOptions.types.get(item.getTypeCode());
        // An unknown type code or a missing master leaves the tree empty.
        if(dependType == null) return;

        final FieldTemplate master = templatesMap.get(item.getMasterTemplateIndex());
        if(master == null) return;


        // One plain node per slave state, with a checkable child for every master value
        dependType.getSlaveStateValues(template).forEach(slaveValue -> {
            // The master codes already ticked for this slave state decide each checkbox's starting
            // state.
            final Set<String> checkedMasterCodes = item.getMasterValuesBySlave(slaveValue.getCode());
            TreeItem<DependValue> slaveValueTreeItem = new TreeItem<>(slaveValue);
            slaveValueTreeItem.setExpanded(true);
            dependContentTree.getRoot().getChildren().add(slaveValueTreeItem);

            ((IDependMasterField) master.getController())
                    .getDependMasterValues(master)
                    .forEach(masterValue -> {
                        CheckBoxTreeItem<DependValue> masterValueTreeItem = new CheckBoxTreeItem<>(masterValue);
                        // Independent items do not push their state to the parent row or to
                        // sibling rows.
                        masterValueTreeItem.setIndependent(true);
                        // The state is set before the listener is attached, so building the tree
                        // writes nothing back.
                        masterValueTreeItem.setSelected(checkedMasterCodes.contains(masterValue.getCode()));
                        masterValueTreeItem.selectedProperty().addListener((observable1, oldValue1, newValue1) -> {
                            // Ticking master value M under slave state S records the pair (S, M)
                            // as on, unticking as off, and saves at once.
                            item.set(slaveValue.getCode(), masterValue.getCode(), newValue1);
                            save();
                        });

                        slaveValueTreeItem.getChildren().add(masterValueTreeItem);
                    });
        });
    }

    public void onAddDepend(ActionEvent actionEvent) {

        new AddDependItemDialog(template, templatesMap.values())
                .showAndWait()
                .ifPresent(d -> {
                    dependsList.getItems().add(d);
                    // Adding saves through the list listener, and selecting the new item builds
                    // its tree.
                    dependsList.getSelectionModel().select(d);
                });

    }

    public void onDeleteDepend(ActionEvent actionEvent) {
        // The list listener saves after removal.
        dependsList.getItems().removeAll(dependsList.getSelectionModel().getSelectedItems());
    }

    private void save() {
        FieldDependOptions dependOptions = new FieldDependOptions(dependsList.getItems());
        // With nothing selected the index is -1.
        dependOptions.setGroupType(groupTypeChoice.getSelectionModel().getSelectedIndex());
        dependOptions.save(template);
    }

    private class DependListItem extends ListCell<FieldDependOptions.FieldDependOptionItem> {

        @Override
        protected void updateItem(FieldDependOptions.FieldDependOptionItem item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else {

                // The title looks up the master template by the dependency's master index.
                final Label title = new Label(String.format(CommonStrings.getString("depends.title"), templatesMap.get(item.getMasterTemplateIndex()).getTitle()));

                // The "E" marker appears only for a visible depend type that applies only when
                // editing.
                final Label type = new Label(item.isVisibleDependType() && item.isOnlyWhenEdit() ? "E" : "");

                final Pane spacer = new Pane();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                // The growing spacer pushes the marker to the right edge while keeping at least 10
                // pixels of gap.
                spacer.setMinSize(10, 1);

                setGraphic(new HBox(5, title, spacer, type));

                // The edit-only option is offered only for a visible depend type.
                setContextMenu(item.isVisibleDependType() ? createContextMenu(item) : null);
            }
        }

        private ContextMenu createContextMenu(final FieldDependOptions.FieldDependOptionItem item) {
            CheckMenuItem dependOnlyWhenEdit = new CheckMenuItem(CommonStrings.getString("dependOnlyWhenEdit"));
            dependOnlyWhenEdit.setSelected(item.isOnlyWhenEdit());
            dependOnlyWhenEdit.selectedProperty().addListener((observable, oldValue, newValue) -> {
                item.setOnlyWhenEdit(newValue);
                // Redrawing the cell updates the "E" marker straight away.
                updateItem(item, false);
                save();
            });

            return new ContextMenu(dependOnlyWhenEdit);
        }
    }

    private class DependContentTreeItemCell extends TreeCell<DependValue> {

        @Override
        public void updateItem(DependValue item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {

                final TreeItem<DependValue> treeItem = getTreeItem();
                // Checkable rows are master values; plain rows are slave-state headers.
                if(treeItem instanceof CheckBoxTreeItem) {
                    final CheckBoxTreeItem<DependValue> cbTreeItem = (CheckBoxTreeItem<DependValue>) treeItem;
                    setText(item.toString());
                    CheckBox cb = new CheckBox();
                    cb.indeterminateProperty().bindBidirectional(cbTreeItem.indeterminateProperty());
                    // The two-way binding lets a click on the checkbox change the tree item's
                    // selection, which fires the saving listener from `buildDependContent`.
                    cb.selectedProperty().bindBidirectional(cbTreeItem.selectedProperty());
                    setGraphic(cb);
                } else {
                    setText(item.toString());
                    setGraphic(null);
                }
            }
        }
    }
}
