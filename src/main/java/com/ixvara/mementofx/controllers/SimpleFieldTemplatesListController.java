/*
 * Edits an ordered list of field templates such as script arguments. init receives the field types
 * to offer, a builder that turns a type into a new template, and a callback that adjusts the
 * property sheet of the edit dialog; each type becomes an item of the add menu. Adding,
 * double-click editing and deleting each go through a dialog and change templateListView's items
 * only when the user confirms. The setters return this for chaining, and setCreateDialogTitleId
 * also relabels the add button, so it needs the injected controls.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.EditScriptArgumentDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.ui.SimpleFieldTemplateListCell;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;

public class SimpleFieldTemplatesListController extends VBox {
    private LocalLibrary library;

    public ListView<FieldTemplate> templateListView;
    public Button deleteArgumentButton;
    public Button upArgumentButton;
    public Button downArgumentButton;
    public MenuButton addArgumentButton;

    /**
     * Called with the chosen type to produce a fresh template for onAddArgument.
     */
    private Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder;
    /**
     * Receives the dialog's property sheet together with the template being edited, so the caller
     * can adjust the sheet for that template.
     */
    private BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer;
    /**
     * Optional; when it is null the dialog is shown unchanged.
     */
    private Consumer<EditScriptArgumentDialogController> dialogCustomizer;

    /**
     * These resource keys supply the confirmation text and the dialog titles; the defaults use the
     * argument wording, and the setters below replace them.
     */
    private String deleteConfirmationMessageId = "arguments.delete.confirmation";
    private String editDialogTitleId = "argument.edit";
    private String createDialogTitleId = "argument.add";

    public void init(FieldControllerBase[] supportedTypes,
                     Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder,
                     BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer) {
        this.fieldTemplateBuilder = fieldTemplateBuilder;
        this.propertySheetCustomizer = propertySheetCustomizer;

        templateListView.setCellFactory(param -> new SimpleFieldTemplateListCell());
        // Delete stays disabled while nothing is selected, so when the button triggers
        // onDeleteArgument there is always a selected item.
        deleteArgumentButton.disableProperty().bind(Bindings.isNull(templateListView.getSelectionModel().selectedItemProperty()));
        BindingUtils.bindingMoveButtonsToList(upArgumentButton, downArgumentButton, templateListView);

        templateListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && templateListView.getSelectionModel().getSelectedItem() != null) {
                onEditArgument(templateListView.getSelectionModel().getSelectedItem());
            }
        });


        // One menu item per supported type, labelled by the resource string for the type's title
        // and adding a template of that type.
        addArgumentButton.getItems().addAll(Arrays.stream(supportedTypes).map(t -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setOnAction(event -> onAddArgument(t));
            return menuItem;
        }).collect(Collectors.toList()));
    }

    public ListView<FieldTemplate> getTemplateListView() {
        return templateListView;
    }

    public void onEditArgument(FieldTemplate argument) {
        // The dialog works on a copy made by a JSON round trip, so cancelling leaves the listed
        // template untouched.
        FieldTemplate editingArgument = FieldTemplate.create(ModelUtils.gson, argument.toJson());
        EditScriptArgumentDialog editScriptArgumentDialog = new EditScriptArgumentDialog(editingArgument, propertySheet -> propertySheetCustomizer.accept(propertySheet, editingArgument));
        editScriptArgumentDialog.setTitle(CommonStrings.getString(editDialogTitleId));
        if (dialogCustomizer != null) {
            dialogCustomizer.accept(editScriptArgumentDialog.getController());
        }

        // On confirm, the edited copy replaces the original at the original's position, which is
        // found with indexOf.
        editScriptArgumentDialog.showAndWait().ifPresent(a -> templateListView.getItems().set(templateListView.getItems().indexOf(argument), a));
    }

    public void onAddArgument(FieldControllerBase type) {
        FieldTemplate template = fieldTemplateBuilder.call(type);
        // The new number is one above the highest number in the list, or 1 when the list is empty;
        // for example, numbers 1, 4 and 2 give 5, and gaps are not reused.
        template.setNumber(templateListView.getItems().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);

        EditScriptArgumentDialog dialog = new EditScriptArgumentDialog(template, propertySheet -> propertySheetCustomizer.accept(propertySheet, template));
        dialog.setTitle(CommonStrings.getString(createDialogTitleId));
        if (dialogCustomizer != null) {
            dialogCustomizer.accept(dialog.getController());
        }

        // Only a confirmed template is added, and it goes at the end of the list.
        dialog.showAndWait().ifPresent(argument -> templateListView.getItems().add(argument));
    }

    public void onDeleteArgument(ActionEvent actionEvent) {
        FieldTemplate selectedItem = templateListView.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        // The message resource is a format string that receives the template title as its
        // argument.
        alert.setContentText(String.format(CommonStrings.getString(deleteConfirmationMessageId), selectedItem.getTitle()));
        // The template is removed only on OK; any other button leaves the list unchanged.
        if (alert.showAndWait().get() == ButtonType.OK) {
            templateListView.getItems().remove(selectedItem);
        }
    }

    public SimpleFieldTemplatesListController setDeleteConfirmationMessageId(String deleteConfirmationMessageId) {
        this.deleteConfirmationMessageId = deleteConfirmationMessageId;
        return this;
    }

    public SimpleFieldTemplatesListController setEditDialogTitleId(String editDialogTitleId) {
        this.editDialogTitleId = editDialogTitleId;
        return this;
    }

    public SimpleFieldTemplatesListController setCreateDialogTitleId(String createDialogTitleId) {
        this.createDialogTitleId = createDialogTitleId;
        // Assumes the add button already has a tooltip; the same key sets both the tooltip and the
        // button text.
        addArgumentButton.getTooltip().setText(CommonStrings.getString(createDialogTitleId));
        addArgumentButton.setText(CommonStrings.getString(createDialogTitleId));
        return this;
    }

    public SimpleFieldTemplatesListController setDialogCustomizer(Consumer<EditScriptArgumentDialogController> dialogCustomizer) {
        this.dialogCustomizer = dialogCustomizer;
        return this;
    }
}
