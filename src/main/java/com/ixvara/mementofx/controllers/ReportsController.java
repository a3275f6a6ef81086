/*
 * Manages an editable list of report templates inside a dialog. init fills the list and wires the
 * selection so that the chosen template's configuration node replaces the options pane. It also
 * binds button enablement and the lite-mode label to the list state. The add handlers build table,
 * card or imported Jasper templates with a generated unused title and pass them to addReport,
 * which appends and selects them so the selection listener shows their options at once. Callers
 * read the edited list back through getReports and observe the current choice through
 * getSelectedTemplate.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.reports.CardReportTemplate;
import com.ixvara.mementofx.reports.JasperReportTemplate;
import com.ixvara.mementofx.reports.JasperTemplateHelper;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ReportsController extends BorderPane {

    public ListView<ReportTemplateBase> reportsList;
    public StackPane reportOptionsContainer;
    public Button upReportButton;
    public Button downReportButton;
    public Button deleteReportButton;
    public Button copyReportButton;

    public Label freeLimitLabel;

    private LocalLibrary library;
    private Dialog dialog;

    /**
     * Call after the FXML fields are injected. The dialog pane's scene is read when a selection
     * happens, including the select(0) below, and is passed to createReportConfigNode as it is at
     * that moment.
     */
    public void init(Dialog dialog, LocalLibrary library, List<ReportTemplateBase> reports) {
        this.library = library;
        this.dialog = dialog;

        reportsList.setCellFactory(param -> new ReportListItemCell());
        reportsList.getItems().addAll(reports);

        // The listener is added before select(0) so the initial selection also fills the options
        // pane. Clearing first leaves the pane empty when the selection becomes null, for example
        // after the selected report is deleted.
        reportsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            reportOptionsContainer.getChildren().clear();
            if (newValue != null) {
                reportOptionsContainer.getChildren().setAll(newValue.createReportConfigNode(library, dialog.getDialogPane().getScene()));
            }
        });
        if (reports.size() > 0) {
            reportsList.getSelectionModel().select(0);
        }

        BindingUtils.bindingMoveButtonsToList(upReportButton, downReportButton, reportsList);
        deleteReportButton.disableProperty().bind(Bindings.isNull(reportsList.getSelectionModel().selectedItemProperty()));
        copyReportButton.disableProperty().bind(Bindings.isNull(reportsList.getSelectionModel().selectedItemProperty()));

        // Shown only in lite mode and only while at least one report exists. isLite is read once
        // here, so that part of the binding never changes afterwards. Binding managed to visible
        // also removes the label's layout space while it is hidden.
        freeLimitLabel.visibleProperty().bind(Bindings.and(new SimpleBooleanProperty(MementoApp.app.isLite()),
                Bindings.isNotEmpty(reportsList.getItems())));
        freeLimitLabel.managedProperty().bind(freeLimitLabel.visibleProperty());
    }

    /**
     * Relies on a selection existing, which the disable binding from init ensures. Removing the
     * item can clear the selection, and the listener then empties the options pane.
     */
    public void onDeleteReportButton(ActionEvent actionEvent) {
        ReportTemplateBase selectedItem = reportsList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("report.delete.confirmation"), selectedItem.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            reportsList.getItems().remove(selectedItem);
        }
    }

    public void onAddSimpleReportTableButton(ActionEvent actionEvent) {
        ReportTemplateBase reportItem = new TableReportTemplate(getNextReportName(), false, getDisplayFieldNumbers());
        addReport(reportItem);
    }

    /**
     * Counts up from size + 1 until it finds a title not already used. For example, a two-item
     * list titled Report 1 and Report 3 starts at 3, finds Report 3 taken, and returns Report 4.
     */
    private String getNextReportName() {
        Set<String> names = reportsList.getItems().stream()
                .map(ReportTemplateBase::getTitle).collect(Collectors.toSet());
        int index = reportsList.getItems().size() + 1;
        String name;
        do {
            name = "Report " + (index++);
        }while (names.contains(name));
        return name;
    }

    /**
     * Table reports start with the library's default display fields. Card reports use
     * getAllFieldNumbers instead.
     */
    private List<Integer> getDisplayFieldNumbers() {
        return TableReportTemplate.getDefaultDisplayFields(library).stream().map(FieldTemplate::getNumber).collect(Collectors.toList());
    }

    /**
     * Sorts by FieldTemplate's natural order and keeps only fields whose controller says they can
     * hold a value.
     */
    private List<Integer> getAllFieldNumbers() {
        return ModelUtils.getFields(library.getUuid()).stream().sorted()
                .filter(t -> t.getController().isCanHaveValue())
                .map(FieldTemplate::getNumber).collect(Collectors.toList());
    }

    public void onAddSimpleReportCardsButton(ActionEvent actionEvent) {
        ReportTemplateBase reportItem = new CardReportTemplate(getNextReportName(), false, getAllFieldNumbers());
        addReport(reportItem);
    }

    private void addReport(ReportTemplateBase reportItem) {
        reportsList.getItems().add(reportItem);
        reportsList.getSelectionModel().select(reportItem);
    }

    /**
     * A null file (chooser cancelled) adds nothing. The new template is given the chosen file's
     * path.
     */
    public void onAddJasperReportImportButton(ActionEvent actionEvent) {
        File file = JasperTemplateHelper.showChooserTemplateDialog(dialog.getDialogPane().getScene().getWindow());
        if (file != null) {
            JasperReportTemplate reportItem = new JasperReportTemplate(getNextReportName(), false, file.getPath());
            addReport(reportItem);
        }
    }

    /**
     * Serialises the selected template, parses that JSON text again, builds a template from it,
     * and appends the localized copy suffix to its title. Any failure is rethrown unchecked.
     */
    public void onCopyReportButton(ActionEvent actionEvent) {
        try {
            ReportTemplateBase copyItem = ReportTemplateBase.fromJson(
                    new JSONObject(reportsList.getSelectionModel().getSelectedItem().toJson().toString()));
            copyItem.titleProperty().set(copyItem.getTitle()+" "+ CommonStrings.getString("copy_item_postfix"));
            addReport(copyItem);
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
    }


    /**
     * Cells are reused, so the previous title binding is released on every update. Binding the
     * text to titleProperty lets renames, such as the copy suffix, appear without refreshing the
     * list.
     */
    private static class ReportListItemCell extends ListCell<ReportTemplateBase> {
        @Override
        protected void updateItem(ReportTemplateBase item, boolean empty) {
            super.updateItem(item, empty);

            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            }else {
                textProperty().bind(item.titleProperty());
                setGraphic(new ImageView(item.getIconId()));
            }
        }
    }

    public ReadOnlyObjectProperty<ReportTemplateBase> getSelectedTemplate(){
        return reportsList.getSelectionModel().selectedItemProperty();
    }

    /**
     * Returns the list view's own item list, so edits made through it show in the dialog and the
     * reverse.
     */
    public List<ReportTemplateBase> getReports() {
        return reportsList.getItems();
    }
}
