/*
 * Shows the report templates stored for one library, prints the selected template over the given
 * entries, and saves template edits. Templates are loaded from storage keyed by the library's UUID
 * and handed to the controller; the same storage object later compares and saves the controller's
 * list. Print and Save work as filters on dialog buttons. Print consumes its event so the dialog
 * stays open, while Save lets the event through so the dialog also closes. In lite mode, saving is
 * disabled and the unsaved-changes check on close is skipped.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ReportsController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportGenerator;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class ReportsDialog extends DialogFXMLBase<ButtonType, ReportsController> {

    /**
     * Created once per dialog for the library's UUID and used to load, compare and save templates.
     */
    private ReportTemplatesStorage templatesStorage;

    public ReportsDialog(LocalLibrary library, List<Entry> entries) {
        super("/views/reports.fxml");
        setTitle(CommonStrings.getString("report_templates") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/print-16.png");

        templatesStorage = new ReportTemplatesStorage(library.getUuid());

        getController().init(this, library, templatesStorage.load());

        // A custom button type gets no built-in closing behaviour of its own; the filter below
        // gives it its action.
        ButtonType printButton = new ButtonType(CommonStrings.getString("print"), ButtonBar.ButtonData.OK_DONE);

        this.getDialogPane().getButtonTypes().addAll(printButton, ButtonType.OK, ButtonType.CANCEL);
        Node printButtonNode = this.getDialogPane().lookupButton(printButton);
        printButtonNode.addEventFilter(ActionEvent.ACTION, ae -> {
            generateReport(library, entries);
            // Consuming the action keeps the dialog open after printing, so several reports can be
            // produced without reopening it.
            ae.consume();
        });

        Button saveButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        saveButton.setText(CommonStrings.getString("save"));
        // The filter saves but does not consume, so the OK action then proceeds and closes the
        // dialog.
        saveButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveReportTemplates();
        });
        saveButton.setDisable(MementoApp.app.isLite());

        // On a window close request with unsaved differences, SaveChangesDialog can cancel the
        // close by consuming the event, or run the save before the close continues.
        this.getDialogPane().getScene().getWindow().setOnCloseRequest(event -> {
            if(!MementoApp.app.isLite()) {
                if(!templatesStorage.isEquals(getController().getReports())) {
                    SaveChangesDialog.show(event, () -> saveReportTemplates());
                }
            }
        });

        UIUtils.createHelpButton(this, "overview-3", ButtonBar.ButtonData.LEFT);
    }

    /**
     * Printing with nothing selected does nothing.
     */
    private void generateReport(LocalLibrary library, List<Entry> entries) {
        ReportTemplateBase template = getController().getSelectedTemplate().get();
        if (template != null)
            ReportGenerator.generateReport(library, template, entries);
    }

    private void saveReportTemplates() {
        templatesStorage.save(getController().getReports());
    }
}
